/*
 * Clears showingTrackInfo when the dialog is cancelled, for example by a back press, matching what
 * a button click does.
 */
package gospel.dutacristian;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio109729 audio;

    DismissOnCancelListener(Audio109729 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
