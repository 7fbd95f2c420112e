/*
 * Progress and failure states for loading, saving and expanding a playlist.
 */
package gospel.dutacristian;

public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    SAVING,
    SAVED,
    EXPANDING,
    EXPANDED,
    ERROR_SAVING,
    ERROR_LOADING,
    ERROR_EXPANDING
}
