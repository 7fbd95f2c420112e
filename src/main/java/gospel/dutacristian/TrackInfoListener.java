package gospel.dutacristian;

/**
 * Receives the tags of a file once a metadata task has read them, on the main thread.
 */
public interface TrackInfoListener {
    /**
     * Fields of trackInfo are never null; an unreadable file may give TrackInfo.empty().
     */
    void onMetadataLoaded(TrackInfo trackInfo);
}
