package gospel.dutacristian;

/**
 * How a playlist picks its play order; AUTOMATIC follows the stored shuffle preference.
 */
public enum PlaylistLoadMode {
    /**
     * The only value; builders that never set one get no shuffle at build.
     */
    AUTOMATIC
}
