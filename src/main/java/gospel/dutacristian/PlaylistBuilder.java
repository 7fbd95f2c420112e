/*
 * Collects a playlist's name, tracks, play mode and repeat mode through chained setters and turns
 * them into a Playlist in build(). Tracks come from four string arrays that readItems reads side
 * by side; without setResources the item list stays empty. build adds the items in order, then
 * applies the repeat and play modes. It shuffles only when the load mode is AUTOMATIC and the mode
 * is SHUFFLE.
 */
package gospel.dutacristian;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist; without setResources it builds the empty shell that the playlist manager fills.
 */
public final class PlaylistBuilder {
    private String name = "";
    private List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Null until it is set, so build never shuffles unless
     * setUseShuffledPlaylistPreference(AUTOMATIC) was called.
     */
    private PlaylistLoadMode loadMode;
    private PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String activityId;

    public PlaylistBuilder(Context context) {
    }

    /**
     * The tracks of four index-aligned arrays; podcast feeds stay items of type "podcast" here,
     * the playlist manager expands them.
     */
    static List<AudioItem> readItems(Resources res, int filesId, int titlesId, int descriptionsId, int typesId) {
        String[] files = res.getStringArray(filesId);
        String[] titles = res.getStringArray(titlesId);
        String[] descriptions = res.getStringArray(descriptionsId);
        String[] types = res.getStringArray(typesId);
        List<AudioItem> items = new ArrayList<AudioItem>();
        // The files array sets the count, and entry i of every array makes up track i. Each of the
        // other arrays must hold at least as many entries, or indexing past its end throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
        }
        return items;
    }

    public PlaylistBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public PlaylistBuilder setResources(Context context) {
        this.items = readItems(context.getResources(), R.array.Audio109729_track_files, R.array.Audio109729_track_titles,
                R.array.Audio109729_track_descriptions, R.array.Audio109729_track_types);
        return this;
    }

    public PlaylistBuilder setUseShuffledPlaylistPreference(PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(PlaylistMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setActivityId(String activityId) {
        this.activityId = activityId;
        return this;
    }

    /** With the AUTOMATIC preference a SHUFFLE mode starts the playlist in a random order. */
    public Playlist build() {
        Playlist playlist = new Playlist(this.name);
        for (AudioItem item : this.items) {
            playlist.add(item);
        }
        playlist.setRepeatMode(this.repeatMode);
        playlist.setPlaylistMode(this.shuffleMode);
        // Both conditions must hold: a null load mode with SHUFFLE, or AUTOMATIC with SEQUENTIAL,
        // skips shuffle() and keeps the order the items were added in.
        if (this.loadMode == PlaylistLoadMode.AUTOMATIC && this.shuffleMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }
}
