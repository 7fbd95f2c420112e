package gospel.dutacristian;

/**
 * The cache operations, shared by the cache map and the service that delegates to it.
 */
public interface ContextTask {
    CacheItem getCacheItem(String fromUri);

    boolean contains(String fromUri);

    String getCacheDirectory();

    /**
     * The listener hears each status set through this interface.
     */
    void setListener(CacheEventListener listener);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String generatePath(String fromUri);

    boolean isCached(String fromUri);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheStatus status);

    void setPath(String fromUri, String path);

    /**
     * DeleteCallback clears complete once the file is gone, so the entry can be downloaded again.
     */
    void setComplete(String fromUri, boolean complete);

    void setProgressAndStatus(String fromUri, int progress, CacheStatus status);

    CacheStatus getStatus(String fromUri);

    /** The resume position of the item, in milliseconds. */
    void setPosition(String fromUri, int positionMs);
}
