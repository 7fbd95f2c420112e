/*
 * Ad network that never has an ad: isReady, tryShow and showInGroup all return false, and its
 * fallback priority is 0, so nothing is ever displayed.
 */
package gospel.dutacristian;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdNetwork extends AdNetwork {
    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean tryShow(Activity activity, View view) {
        return false;
    }

    @Override
    protected final int getFallbackPriority() {
        return 0;
    }

    @Override
    public final boolean showInGroup(Activity activity, ViewGroup viewGroup, AdDisplayCallback callback) {
        return false;
    }
}
