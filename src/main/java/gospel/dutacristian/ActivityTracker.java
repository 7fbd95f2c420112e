package gospel.dutacristian;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;

/**
 * Hands the main screen's lifecycle to the ad networks through AdFallbackManager. Events that no
 * network needs are accepted and ignored.
 */
final class ActivityTracker {
    /**
     * The main screen's content layout, which holds the ad containers; dropped when the screen is
     * destroyed so the activity is not kept alive.
     */
    static LinearLayout contentLayout;

    private ActivityTracker() {
    }

    /**
     * Nothing has to be set up before a deferred start.
     */
    static void prepare() {
    }

    /**
     * Posts the runnable to the activity's main thread, so it runs after the current callback.
     */
    static void runDeferred(Activity activity, Runnable runnable) {
        new Handler(activity.getMainLooper()).post(runnable);
    }

    /**
     * The layout is stored before the networks hear of the new screen, so it is already in place
     * when they do.
     */
    static void attach(Activity activity, LinearLayout layout) {
        contentLayout = layout;
        AdFallbackManager.onActivityCreate(activity);
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
        AdFallbackManager.onActivityResume(activity);
    }

    static void onPause(Activity activity) {
        AdFallbackManager.onActivityPause(activity);
    }

    static void onStop(Activity activity) {
    }

    /**
     * Only the layout is dropped here; no ad network is told of the destroy.
     */
    static void onDestroy(Activity activity) {
        contentLayout = null;
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }
}
