// Stand-in for the native ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NativeNetwork extends AdNetwork {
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
