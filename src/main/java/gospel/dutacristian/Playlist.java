package gospel.dutacristian;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, its current index and modes. The play order is the identity until
 * shuffle() draws a random one; it is followed only in SHUFFLE mode.
 */
public final class Playlist {
    private final String name;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * order[p] is the track index at play position p, and its length always equals the track
     * count.
     */
    private int[] order = new int[0];
    /**
     * -1 means no current track. setCurrentIndex does not check the range.
     */
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private PlayerState playerState = PlayerState.Stopped;

    public Playlist(String name) {
        this.name = name;
    }

    public void add(AudioItem item) {
        this.items.add(item);
        // A new track goes at the end of the order after any shuffle already drawn: [2,0,1]
        // becomes [2,0,1,3].
        this.order = Arrays.copyOf(this.order, this.items.size());
        this.order[this.items.size() - 1] = this.items.size() - 1;
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == this.currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? this.items.get(index).getUri() : "";
    }

    public int indexOf(AudioItem item) {
        return this.items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The track index at a position of the play order. */
    private int indexAt(int position) {
        // Outside SHUFFLE the order array is ignored, and position equals track index.
        return this.playlistMode == PlaylistMode.SHUFFLE ? this.order[position] : position;
    }

    /** The play order position of the current track, -1 when there is none. */
    private int currentPosition() {
        for (int p = 0; p < this.items.size(); p++) {
            if (indexAt(p) == this.currentIndex) {
                return p;
            }
        }
        return -1;
    }

    public boolean moveToPrevious() {
        if (this.items.isEmpty()) {
            return false;
        }
        // From the first position, or with no current track (-1 - 1 = -2), this wraps to the last.
        int position = currentPosition() - 1;
        this.currentIndex = indexAt(position < 0 ? this.items.size() - 1 : position);
        return true;
    }

    /** At the end of a track repeat applies: the same track again, a wrap, or a stop after the last. */
    public boolean moveToNext(TrackAdvance advance) {
        if (this.items.isEmpty()) {
            return false;
        }
        boolean automatic = advance == TrackAdvance.AUTOMATIC;
        // Repeating one track keeps the index for automatic advances only; a manual next still
        // moves on.
        if (automatic && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        // With no current track the position is 0, the start of the play order.
        int position = currentPosition() + 1;
        if (position == this.items.size()) {
            // Only an automatic advance with repeat off stops after the last track; every other
            // case wraps to the first.
            if (automatic && this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = indexAt(position);
        return true;
    }

    public void shuffle() {
        Random random = new Random();
        // Fisher–Yates shuffle: each order is equally likely. The current index is not changed.
        for (int i = this.order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = this.order[i];
            this.order[i] = this.order[j];
            this.order[j] = swap;
        }
    }

    /** The play order, saved with the tracks. */
    int[] getOrder() {
        // Returns a copy, so callers cannot change the order in place.
        return this.order.clone();
    }

    void setOrder(int[] order) {
        // Stored without a copy, so the caller's array becomes the play order.
        this.order = order;
    }

    public boolean sharesOrderWith(Playlist other) {
        return other == this || (other != null && Arrays.equals(this.order, other.order));
    }

    /**
     * Matching names count as the same playlist, whatever their tracks.
     */
    public boolean isSame(Playlist other) {
        return other != null && this.name.equals(other.name);
    }

    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /**
     * True only for the same name and the same URIs in the same order.
     */
    public boolean matches(Playlist other) {
        if (!isSame(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItemUri(i).equals(other.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    public RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaylistMode getPlaylistMode() {
        return this.playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    public PlayerState getPlayerState() {
        return this.playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    public String getName() {
        return this.name;
    }

    /** Asset tracks live under the folder named by the name's first part, e.g. "Audio109729". */
    public String getFolder() {
        // The part before the first '/'; a name without a slash gives an empty folder.
        int slash = this.name.indexOf('/');
        return slash < 0 ? "" : this.name.substring(0, slash);
    }

    /** A playlist with a podcast feed among its tracks is expanded into the feed's episodes. */
    public static boolean isExpandable(Context context) {
        // Reads the resource array on every call, and only checks whether "podcast" appears in it.
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio109729_track_types)).contains("podcast");
    }

    public static void syncState() {
        // Nothing to do: Playlist keeps no static state; the screen copies the service's index and state itself.
    }
}
