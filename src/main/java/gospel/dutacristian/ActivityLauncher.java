/*
 * Starts an activity indirectly: the tracker is prepared first, then it is handed a pending start
 * to run deferred.
 */
package gospel.dutacristian;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    public static void launch(Activity activity, Intent intent) {
        ActivityTracker.prepare();
        ActivityTracker.runDeferred(activity, new PendingActivityStart(activity, intent));
    }
}
