package gospel.dutacristian;

/**
 * Told about every status set on a cache entry.
 */
public interface CacheEventListener {
    /**
     * fromUri names the entry, and status is the value just set.
     */
    void onStatusChanged(String fromUri, CacheStatus status);
}
