/*
 * Refreshes the seek bar and time label from the service position and reposts the screen's
 * progressUpdater every second while playing. Once playback halts, the loop stops.
 */
package gospel.dutacristian;

final class ProgressUpdateRunnable implements Runnable {
    final Audio109729 audio;

    ProgressUpdateRunnable(Audio109729 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int audioPosition = this.audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
                // a formatted time.
                if (audioPosition != -1) {
                    this.audio.seekBar.setProgress(audioPosition);
                    this.audio.setCurrentTime(TimeFormatter.format(audioPosition));
                } else {
                    this.audio.seekBar.setProgress(audioPosition);
                    this.audio.setCurrentTime("0:00");
                }
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                    return;
                }
                return;
            }
            // Without a seek bar there is nothing to update, so blinking is stopped and nothing is
            // rescheduled.
            this.audio.stopBlinking();
        }
    }
}
