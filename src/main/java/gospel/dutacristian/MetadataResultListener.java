/*
 * Turns loaded metadata for one item into the screen's track info state. It closes dialog 3,
 * clears the pending task and item, and takes the title and description from the item and artist,
 * album and year from the metadata. It then blanks shoutcast, resets the scroll and opens dialog
 * 2.
 */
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
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result blanks the three fields instead of leaving the previous track's values.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoYear = metadata.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
