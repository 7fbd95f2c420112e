/*
 * Reads the title, artist, album, year, duration and genre tags of a URL with
 * MediaMetadataRetriever on a background thread, and hands the TrackInfo to the listener on the
 * main thread. Any runtime failure while reading yields TrackInfo.empty() instead of an exception,
 * and cancelling clears the listener so nothing is delivered.
 */
package gospel.dutacristian;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a web audio file from its URL, the way MetadataLoadTask reads an asset.
 */
public final class InfoFetchTask extends AsyncTask<String, Void, TrackInfo> implements PendingTask {
    /**
     * Not final, because onCancelled clears it so a cancelled lookup keeps no reference to the
     * listener.
     */
    private TrackInfoListener listener;

    public InfoFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map selects the overload for network URLs; an unreadable or unreachable
            // source throws a RuntimeException, caught below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // Same keys and artist fallback as MetadataLoadTask.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfoBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // Runs on every path so the retriever's resources are freed; release() is declared
                // to throw IOException here, hence its own catch.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never delivers a result.
        this.listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (isCancelled() || this.listener == null) {
            return;
        }
        this.listener.onMetadataLoaded(trackInfo);
    }
}
