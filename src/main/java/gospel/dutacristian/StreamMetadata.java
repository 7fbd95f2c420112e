package gospel.dutacristian;

/**
 * A live stream's SHOUTcast statistics (the 7.html page). Callers compare with empty() by identity.
 */
public final class StreamMetadata {
    /**
     * All zeros and an empty title. A new instance with the same values is not empty(), since
     * callers compare by identity.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int onlineStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /** Arguments in the order the statistics page lists them. */
    StreamMetadata(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        // For the page 12,1,40,500,9,128,Morning Hymn this is current 12, online 1, peak 40, max
        // 500, unique 9, bitrate 128.
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no statistics" value. */
    public static StreamMetadata empty() {
        // Always the same instance, so == against empty() works.
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /** 1 when the server has a source connected, 0 when not. */
    public int getOnlineStatus() {
        return this.onlineStatus;
    }

    public int getCurrentListeners() {
        return this.currentListeners;
    }

    public int getUniqueListeners() {
        return this.uniqueListeners;
    }

    public int getPeakListeners() {
        return this.peakListeners;
    }

    public int getMaxListeners() {
        return this.maxListeners;
    }

    /**
     * As the page lists it, e.g. 128.
     */
    public int getBitrate() {
        return this.bitrate;
    }
}
