package gospel.dutacristian;

final class BlinkRunnable implements Runnable {
    final Audio109729 audio;

    BlinkRunnable(Audio109729 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each run toggles pendingRefresh and sets visibility from its old value, so the time
        // label alternates visible and invisible.
        if (this.audio.currentTimeView != null) {
            if (this.audio.pendingRefresh) {
                this.audio.currentTimeView.setVisibility(0);
            } else {
                this.audio.currentTimeView.setVisibility(4);
            }
            this.audio.pendingRefresh = !this.audio.pendingRefresh;
        }
    }
}
