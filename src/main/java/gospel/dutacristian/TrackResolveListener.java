package gospel.dutacristian;

final class TrackResolveListener implements TrackResolveCallback {
    final Audio109729 audio;
    final AudioItem item;

    TrackResolveListener(Audio109729 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamMetadata metadata) {
        this.audio.setTrackMetadata(this.item, metadata);
    }

    @Override
    public final void onResolveError(String url, int errorCode) {
        switch (errorCode) {
            // Only a page that could not be read or parsed records the URL; every other code is ignored.
            case MetadataFetchTask.ERROR_FORMAT:
            case MetadataFetchTask.ERROR_FETCH:
                this.audio.lastHtml = url;
                return;
            default:
                return;
        }
    }
}
