package gospel.dutacristian;

final class PrepareTrackRunnable implements Runnable {
    final Audio109729 audio;
    final AudioItem item;
    final TrackMetadata2 resolvedTrack;

    PrepareTrackRunnable(Audio109729 audio, AudioItem item, TrackMetadata2 resolvedTrack) {
        this.audio = audio;
        this.item = item;
        this.resolvedTrack = resolvedTrack;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dismisses dialog 3 before dialog 2 is shown with the resolved track.
        this.audio.removeDialog(3);
        Audio109729.access$3200(this.audio, this.item, this.resolvedTrack);
        Audio109729.access$4600(this.audio);
        // Set before showDialog so dialog creation sees the flag.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Audio109729.access$4100(this.audio, this.item.getLocation());
    }
}
