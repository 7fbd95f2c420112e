package gospel.dutacristian;

import android.content.Context;

/**
 * The action bar title: the app name, followed by " - suffix" unless the suffix is "none" or empty.
 */
public final class TitleFormatter {
    public String format(Context context, String suffix) {
        String appName = context.getString(R.string.app_name);
        // null counts as empty. "none" matches case-sensitively, so "None" is appended as "<app
        // name> - None".
        if (suffix == null || suffix.length() == 0 || "none".equals(suffix)) {
            return appName;
        }
        return appName + " - " + suffix;
    }
}
