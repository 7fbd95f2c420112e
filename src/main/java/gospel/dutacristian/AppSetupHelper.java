package gospel.dutacristian;

import android.app.Activity;
import android.content.Intent;

/**
 * Static helpers only; the private constructor keeps it from being created.
 */
final class AppSetupHelper {
    private AppSetupHelper() {
    }

    /**
     * App-wide setup when the main screen is created: starts the cache service, which nothing
     * else starts with ACTION_START.
     */
    static void init(Activity activity) {
        activity.startService(new Intent(AudioCacheService.ACTION_START, null, activity, AudioCacheService.class));
    }
}
