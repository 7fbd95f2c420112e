package gospel.dutacristian;

/**
 * Receives a live stream's statistics, or the reason they could not be read.
 */
public interface TrackResolveCallback {
    /**
     * Compare metadata with StreamMetadata.empty() by identity.
     */
    void onResolved(StreamMetadata metadata);

    /** errorCode: -1 the statistics page could not be fetched, -3 it was not in the expected format. */
    void onResolveError(String url, int errorCode);
}
