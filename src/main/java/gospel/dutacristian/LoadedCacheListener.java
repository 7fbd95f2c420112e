package gospel.dutacristian;

/**
 * Forwards the status changes of a map that a load reply brought in as broadcasts.
 */
final class LoadedCacheListener implements CacheEventListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        this.receiver.service.broadcastStatusChange(fromUri, status);
    }
}
