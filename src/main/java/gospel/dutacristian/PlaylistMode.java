/*
 * Play order of a playlist: list order or shuffled.
 */
package gospel.dutacristian;

public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
