/*
 * Scrolls a view to the saved track info offset. The offset is read when run executes, not when
 * the runnable is created.
 */
package gospel.dutacristian;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio109729 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio109729 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
