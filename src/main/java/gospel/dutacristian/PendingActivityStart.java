package gospel.dutacristian;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; ActivityLauncher queues it through ActivityTracker.
 */
final class PendingActivityStart implements Runnable {
    private final Activity activity;
    private final Intent intent;

    PendingActivityStart(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the activity given at construction, not whichever one is showing when this runs.
        this.activity.startActivity(this.intent);
    }
}
