package gospel.dutacristian;

/**
 * Forwards the status changes of the service's own map as broadcasts.
 */
final class CacheMapListener implements CacheEventListener {
    final AudioCacheService service;

    CacheMapListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        // Each status change becomes a broadcast, so receivers outside the service also see it.
        this.service.broadcastStatusChange(fromUri, status);
    }
}
