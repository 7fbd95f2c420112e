package gospel.dutacristian;

/**
 * Reports the outcome of a FileDeleteTask for one cache entry.
 */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    /**
     * Runs on the main thread, from FileDeleteTask.onPostExecute.
     */
    void onDeleted(boolean deleted) {
        if (deleted) {
            // The entry stays known but no longer has a file, so it can be downloaded again.
            this.service.setComplete(this.fromUri, false);
            this.service.setStatus(this.fromUri, CacheStatus.READY);
            this.service.broadcastDeleted(this.fromUri, this.path);
        } else {
            // When the file remains, the status and complete flag are left as they were.
            this.service.broadcastErrorMessage(this.fromUri, "Unable to delete " + this.path);
        }
    }
}
