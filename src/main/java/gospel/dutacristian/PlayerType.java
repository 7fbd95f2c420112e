/*
 * Kinds of player; STREAM is the only one declared.
 */
package gospel.dutacristian;

public enum PlayerType {
    STREAM
}
