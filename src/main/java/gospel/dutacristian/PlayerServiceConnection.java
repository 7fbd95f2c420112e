package gospel.dutacristian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio109729 audio;

    PlayerServiceConnection(Audio109729 audio) {
        this.audio = audio;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the binder is a ServiceBinder; any other binder throws ClassCastException.
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updatePlaybackUi();
        Audio109729 host = this.audio;
        Audio109729.access$4000();
        // A paused service is reflected in the UI straight after binding.
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            Audio109729.access$6800(this.audio);
        }
        // Only when the activity has its own playlist does it reconcile with the service.
        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            // An empty or missing service playlist is replaced with the activity's; a non-empty
            // one is adopted only if it matches, otherwise left unchanged.
            if (playlist != null && playlist.size() != 0) {
                if (this.audio.playlist.matches(playlist)) {
                    // The service's instance replaces the local one so both refer to the same
                    // object.
                    this.audio.playlist = playlist;
                    this.audio.audioService.preparePlaylist();
                    AudioService audioService = this.audio.audioService;
                    Audio109729 modeHost = this.audio;
                    audioService.applyPlaybackMode(Audio109729.access$4800());
                    Audio109729 refreshHost = this.audio;
                    Audio109729.access$4800();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.preparePlaylist();
                AudioService audioService2 = this.audio.audioService;
                Audio109729 modeHost = this.audio;
                audioService2.applyPlaybackMode(Audio109729.access$4800());
            }
            Audio109729 refreshHost = this.audio;
            Audio109729.access$4800();
            // First-launch steps run only after the playlist has been reconciled.
            if (this.audio.firstLaunch) {
                Audio109729.access$7600(this.audio);
                Audio109729.access$7700(this.audio);
            }
        }
        // Runs on every connection, even when no playlist was reconciled.
        Audio109729.access$7100(this.audio);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.serviceBound = false;
    }
}
