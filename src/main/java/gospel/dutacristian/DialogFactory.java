/*
 * Builds the about dialog, whose title follows the current theme index and whose single OK button
 * only closes it.
 */
package gospel.dutacristian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the app-wide dialog 0: the about box.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    /**
     * Returns a new dialog on each call, unshown; the caller shows it.
     */
    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(ThemeHelper.getAppTitle(activity, ThemeHelper.getThemeIndex(activity)))
                .setMessage(R.string.about_dialog_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
