package gospel.dutacristian;

final class MetadataResultListener implements TrackInfoListener {
    final Audio109729 audio;
    final AudioItem item;

    MetadataResultListener(Audio109729 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo metadata) {
        this.audio.removeDialog(3);
        Audio109729.access$5000(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result still shows the dialog, with artist, album and year blank.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoYear = metadata.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The extra line comes from the item, not from the loaded metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoExtra = this.item.getExtra();
        Audio109729.access$4600(this.audio);
        this.audio.showingTrackInfo = true;
        Audio109729.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
