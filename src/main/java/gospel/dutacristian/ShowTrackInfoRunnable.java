package gospel.dutacristian;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio109729 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio109729 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shows the dialog with only the item's title and extra, blanking the other fields.
        this.audio.removeDialog(3);
        Audio109729.access$5000(this.audio);
        Audio109729.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoExtra = this.item.getExtra();
        Audio109729.access$4600(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
