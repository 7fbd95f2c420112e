/*
 * Maps enum ordinals to small case numbers, so code can branch on an int. Each array is sized by
 * its enum's values(), and each listed constant gets a case number starting at 1. A slot left at 0
 * stands for a constant with no case. Each assignment has its own try block, so a constant missing
 * from the enum at run time, which throws NoSuchFieldError, leaves only that slot at 0 instead of
 * failing class initialization.
 */
package gospel.dutacristian;

final class EnumSwitchMaps {
    /**
     * Sized from values(), so every ordinal has a slot. For example, with SEQUENTIAL at ordinal 0
     * and SHUFFLE at 1, this array holds {1, 2}.
     */
    static final int[] playlistModeCases = new int[PlaylistMode.values().length];
    static final int[] playlistStatusCases;
    static final int[] playerStateCases;
    static final int[] repeatModeCases;

    static {
        try {
            playlistModeCases[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistModeCases[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        playlistStatusCases = new int[PlaylistStatus.values().length];
        try {
            playlistStatusCases[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatusCases[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatusCases[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        playerStateCases = new int[PlayerState.values().length];
        try {
            playerStateCases[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateCases[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateCases[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            playerStateCases[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        repeatModeCases = new int[RepeatMode.values().length];
        try {
            repeatModeCases[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            repeatModeCases[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            repeatModeCases[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
