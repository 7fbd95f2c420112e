/*
 * Background task that reads tag metadata from an asset file descriptor and hands a TrackInfo to a
 * listener on the main thread. Only the first descriptor is used: it is fed to a
 * MediaMetadataRetriever, and the tags are built into a TrackInfo. TrackInfo.empty() is returned
 * when that descriptor is null or reading throws a runtime exception. Cancelling drops the
 * listener, so a cancelled task delivers nothing.
 */
package gospel.dutacristian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements PendingTask {
    private TrackInfoListener listener;

    public MetadataLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener drops the task's reference to the screen and makes onPostExecute
        // discard any late result.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        // isCancelled covers a result arriving after a cancel; the null check covers a listener
        // already cleared by onCancelled.
        if (isCancelled() || this.listener == null) {
            return;
        }
        this.listener.onMetadataLoaded(trackInfo);
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... descriptors) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // A null first descriptor skips extraction and falls through to an empty TrackInfo. An
            // empty array throws ArrayIndexOutOfBoundsException here, which the outer catch
            // rethrows.
            if (descriptors[0] != null) {
                try {
                    mediaMetadataRetriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
                    // Artist comes from the artist key, or from the album-artist key when the
                    // artist key is null. The other fields pass through as the retriever returns
                    // them, and may be null.
                    return new TrackInfoBuilder()
                            .title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                            .artist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                    ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                    : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                            .album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                            .year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                            .duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                            .genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
                } catch (IllegalArgumentException e) {
                    // A runtime failure while reading is logged and turned into an empty TrackInfo
                    // instead of propagating to the task.
                    e.printStackTrace();
                    return TrackInfo.empty();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return TrackInfo.empty();
                } finally {
                    // Released on every path, including the early returns from the catch blocks, and the
                    // descriptor that the screen opened is closed with it.
                    mediaMetadataRetriever.release();
                    // A close failure is only logged, so it never replaces the value already being
                    // returned.
                    try {
                        descriptors[0].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return TrackInfo.empty();
        } catch (Throwable thrown) {
            // Anything else, such as an Error, is rethrown unchanged through sneakyThrow. The
            // throw keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        return extractMetadata(descriptors);
    }

    // rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
