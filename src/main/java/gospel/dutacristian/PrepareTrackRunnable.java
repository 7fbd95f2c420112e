/*
 * Runs once a track's stream metadata is resolved. It closes dialog 3, fills the track info fields
 * from the item and the resolved metadata, resets the scroll, opens dialog 2, then checks whether
 * the item's URI is cached.
 */
package gospel.dutacristian;

final class PrepareTrackRunnable implements Runnable {
    final Audio109729 audio;
    final AudioItem item;
    final StreamMetadata resolvedTrack;

    PrepareTrackRunnable(Audio109729 audio, AudioItem item, StreamMetadata resolvedTrack) {
        this.audio = audio;
        this.item = item;
        this.resolvedTrack = resolvedTrack;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.fillTrackInfo(this.item, this.resolvedTrack);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        this.audio.isCached(this.item.getUri());
    }
}
