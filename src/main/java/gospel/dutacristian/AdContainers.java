package gospel.dutacristian;

import android.view.View;

/**
 * Each ad slot is found by its tag: priority 2 looks for "ad_container_2".
 */
final class AdContainers {
    private AdContainers() {
    }

    /**
     * The view under root tagged "ad_container_<priority>", or null when the layout has none.
     */
    static View findContainer(View root, int priority) {
        return root.findViewWithTag("ad_container_" + priority);
    }
}
