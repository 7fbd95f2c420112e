package gospel.dutacristian;

/**
 * One cache entry: where the file of a URI is stored and how far its download got.
 */
public final class CacheItem {
    final String uri;
    /**
     * A new entry starts with an empty path rather than null, and with status NONE.
     */
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean complete;
    int position;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** A fresh entry each time, so a caller changing it changes no shared state. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
