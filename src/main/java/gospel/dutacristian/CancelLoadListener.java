/*
 * When the loading dialog is cancelled, stops the pending task, interrupting it if it is running,
 * and clears the screen's pending state.
 */
package gospel.dutacristian;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio109729 audio;

    CancelLoadListener(Audio109729 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no pending task, the cancel is ignored and dialog 3 is left in place.
        if (this.audio.pendingTask != null) {
            this.audio.pendingTask.cancel(true);
            this.audio.pendingItem = null;
            this.audio.pendingTask = null;
            this.audio.removeDialog(3);
        }
    }
}
