package gospel.dutacristian;

import android.widget.Toast;

final class ShowUnavailableToast implements Runnable {
    final Audio109729 audio;

    ShowUnavailableToast(Audio109729 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        // Length 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
