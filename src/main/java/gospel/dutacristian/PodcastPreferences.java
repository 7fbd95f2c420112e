package gospel.dutacristian;

import android.content.Context;

final class PodcastPreferences {
    /**
     * Static lookups only, so the class has no instances.
     */
    private PodcastPreferences() {
    }

    /** STREAM is the only player type: every track is played by the audio service. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
