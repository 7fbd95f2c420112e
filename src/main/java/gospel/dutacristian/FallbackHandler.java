package gospel.dutacristian;

import android.app.Activity;
import android.view.View;

/**
 * Picks the next ad network when the current one has nothing to show.
 */
public interface FallbackHandler {
    /**
     * Resets the position from which the next network is picked.
     */
    void resetFallbackIndex();

    void showNextFallback(Activity activity, View contentView);
}
