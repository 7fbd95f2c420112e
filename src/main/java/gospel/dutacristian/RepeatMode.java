/*
 * Repeat choice: none, the current track, or all tracks.
 */
package gospel.dutacristian;

public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
