/*
 * Runnable that starts an animation on a view at a later time. It holds the view only weakly, so a
 * posted instance does not keep a discarded view alive.
 */
package gospel.dutacristian;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {
    private final Animation animation;
    /**
     * Weak so the view can be collected before run executes; a collected view turns run into a
     * no-op.
     */
    private final WeakReference<View> viewRef;

    public DelayedAnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        Animation animation = this.animation;
        // Skipped when the view is gone or GONE; INVISIBLE views still animate.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
