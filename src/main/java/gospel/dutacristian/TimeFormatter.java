package gospel.dutacristian;

import java.util.Locale;

final class TimeFormatter {
    /**
     * Milliseconds as "m:ss"; minutes are not wrapped into hours.
     */
    static String format(int ms) {
        // Truncates: 61999 ms gives 1:01, and 3725000 gives 62:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
