package gospel.dutacristian;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a task on the main thread. The owner posts runnable and sets running; clearing running
 * (and removing the callback) ends the repetition.
 */
final class ProgressTicker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    boolean running;
    /**
     * The pause between runs; change it before the first post.
     */
    long delayMillis = 500L;

    ProgressTicker(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so a task that clears running stops the next post too.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
