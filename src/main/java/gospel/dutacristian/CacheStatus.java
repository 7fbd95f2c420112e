/*
 * Statuses a cache entry can hold; NONE is a new entry's default.
 */
package gospel.dutacristian;

public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
