package gospel.dutacristian;

/**
 * MANUAL is a prev/next press; AUTOMATIC is the advance at the end of a track, where repeat applies.
 */
public enum TrackAdvance {
    /**
     * Repeat modes do not apply to this kind of advance.
     */
    MANUAL,
    AUTOMATIC
}
