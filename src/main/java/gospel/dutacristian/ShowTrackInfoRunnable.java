/*
 * Opens the track info dialog for an item without fetched metadata. It closes dialog 3, clears the
 * pending task and item, keeps only the title and description, blanks artist, album, year and
 * shoutcast, resets the scroll and opens dialog 2.
 */
package gospel.dutacristian;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio109729 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio109729 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
