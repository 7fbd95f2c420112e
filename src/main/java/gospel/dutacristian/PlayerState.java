package gospel.dutacristian;

/**
 * Declared in the order that EnumSwitchMaps numbers the cases.
 */
public enum PlayerState {
    /**
     * Keep this order, since the class comment ties it to EnumSwitchMaps.
     */
    Preparing,
    Stopped,
    Playing,
    Paused
}
