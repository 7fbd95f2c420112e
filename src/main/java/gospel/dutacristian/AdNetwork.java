package gospel.dutacristian;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network. AdFallbackManager links a network it picks as a fallback back to itself, so the
 * network can ask for the next one when it has nothing to show.
 */
public abstract class AdNetwork {
    /**
     * Null until AdFallbackManager links this network to itself as a fallback.
     */
    FallbackHandler fallbackHandler;
    boolean isFallback;

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity activity, View view);

    protected abstract int getFallbackPriority();

    public abstract boolean showInGroup(Activity activity, ViewGroup viewGroup, AdDisplayCallback callback);

    /**
     * The lifecycle hooks do nothing unless a network overrides them.
     */
    void onActivityCreate(Activity activity) {
    }

    void onActivityPause(Activity activity) {
    }

    void onActivityResume(Activity activity) {
    }
}
