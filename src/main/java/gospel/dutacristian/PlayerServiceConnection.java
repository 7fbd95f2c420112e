/*
 * Ties the screen to the playback service. On connect it stores the service, refreshes the
 * playback controls, restarts the blinking time label only when playback is paused, and reconciles
 * playlists. If the service already holds a non-empty playlist matching the screen's, the screen
 * adopts the service's copy. If the service holds none, the screen's playlist is pushed to it, and
 * either way the service is prepared and given the screen's repeat mode. Disconnect only clears
 * the bound flag and keeps the service reference.
 */
package gospel.dutacristian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio109729 audio;

    PlayerServiceConnection(Audio109729 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updatePlaybackUi();
        // Blinking is stopped first, so a paused state restarts it fresh and any other state
        // leaves the label steady.
        this.audio.stopBlinking();
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.startBlinking();
        }
        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                // A non-empty service playlist that does not match is left alone: neither side
                // changes, and the service is not prepared again.
                if (this.audio.playlist.matches(playlist)) {
                    this.audio.playlist = playlist;
                    this.audio.audioService.preparePlaylist();
                    this.audio.audioService.setRepeatMode(this.audio.getRepeatMode());
                    if (this.audio.getListAdapter() != null) { ((BaseAdapter) this.audio.getListAdapter()).notifyDataSetChanged(); }
                    PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.preparePlaylist();
                this.audio.audioService.setRepeatMode(this.audio.getRepeatMode());
            }
            if (this.audio.getListAdapter() != null) { ((BaseAdapter) this.audio.getListAdapter()).notifyDataSetChanged(); }
            if (this.audio.firstLaunch) {
                // bindListAdapter runs the autoplay that waited for the service, and clears the flag.
                this.audio.bindListAdapter(this.audio.getListView());
            }
        }
        this.audio.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.serviceBound = false;
    }
}
