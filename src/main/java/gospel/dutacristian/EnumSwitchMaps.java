package gospel.dutacristian;

/**
 * Maps enum ordinals to stable case numbers starting at 1; 0 means an unmapped constant.
 */
final class EnumSwitchMaps {
    static final int[] $SwitchMap$gospel$dutacristian$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$gospel$dutacristian$PlaylistError;
    static final int[] $SwitchMap$gospel$dutacristian$PlayerState;
    static final int[] $SwitchMap$gospel$dutacristian$RepeatMode;

    static {
        // Each assignment is guarded so a constant missing from the enum at runtime leaves its
        // slot 0 rather than failing class initialization.
        try {
            $SwitchMap$gospel$dutacristian$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Arrays are sized by the enum's values() at load time, so added constants get slots that
        // default to 0.
        $SwitchMap$gospel$dutacristian$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$gospel$dutacristian$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Case numbers follow declaration here: Preparing 1, Stopped 2, Playing 3, Paused 4.
        $SwitchMap$gospel$dutacristian$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$gospel$dutacristian$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$gospel$dutacristian$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$gospel$dutacristian$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$gospel$dutacristian$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
