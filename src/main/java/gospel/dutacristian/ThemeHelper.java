package gospel.dutacristian;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * App-wide look and the default options menu (default_options_menu). The app has one theme, index 0.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static int getThemeIndex(Context context) {
        // Always 0 whatever the context, as there is one theme.
        return 0;
    }

    public static String getAppTitle(Context context, int themeIndex) {
        // The same title for every theme index.
        return context.getString(R.string.app_name);
    }

    public static void setTitle(ActionBar actionBar, CharSequence title) {
        actionBar.setTitle(title);
    }

    /** Handles the default menu's items; returns false for any other item. */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        // Any other id is left to the activity's own handling.
        if (item.getItemId() == R.id.about) {
            // Opens managed dialog id 0 of the activity.
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
