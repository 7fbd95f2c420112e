package gospel.dutacristian;

import android.content.Context;
import android.content.Intent;

/**
 * The menu's share action provider (actionProviderClass), under the short names the main screen calls.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
    public ShareActionProvider(Context context) {
        super(context);
    }

    /** Sets the share history file name. */
    public void a(String historyFileName) {
        setShareHistoryFileName(historyFileName);
    }

    /** Sets the share intent. */
    public void a(Intent shareIntent) {
        setShareIntent(shareIntent);
    }
}
