/*
 * Clears the screen's showingTrackInfo flag on any button click of its dialog, whichever button
 * was pressed.
 */
package gospel.dutacristian;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio109729 audio;

    DialogClickListener(Audio109729 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
