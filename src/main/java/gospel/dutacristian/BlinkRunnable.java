package gospel.dutacristian;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio109729 audio;

    BlinkRunnable(Audio109729 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Each run toggles timeHidden and sets visibility from its old value, so the time
        // label alternates visible and invisible.
        if (this.audio.currentTimeView != null) {
            if (this.audio.timeHidden) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.timeHidden = !this.audio.timeHidden;
        }
    }
}
