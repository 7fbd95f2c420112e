// Shared body of the ad network stand-ins below: the networks' SDKs are not available here, so none is
// ever ready and none shows an ad, like the app's own NoOpAdNetwork.
package gospel.dutacristian;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

abstract class StandInAdNetwork extends AdNetwork {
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
