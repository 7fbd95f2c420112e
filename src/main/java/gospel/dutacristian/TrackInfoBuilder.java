/*
 * Collects six track tags through chained setters, each of which turns null into an empty string
 * through orEmpty. build passes them to TrackInfo in its constructor's order.
 */
package gospel.dutacristian;

/**
 * Collects the values MediaMetadataRetriever returns; a missing tag (null) becomes "".
 */
public final class TrackInfoBuilder {
    /**
     * A tag that is never set stays "" too, so a fresh builder builds a TrackInfo with all six
     * fields empty.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String duration = "";
    private String genre = "";

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    public TrackInfoBuilder title(String title) {
        this.title = orEmpty(title);
        return this;
    }

    public TrackInfoBuilder artist(String artist) {
        this.artist = orEmpty(artist);
        return this;
    }

    public TrackInfoBuilder album(String album) {
        this.album = orEmpty(album);
        return this;
    }

    public TrackInfoBuilder year(String year) {
        this.year = orEmpty(year);
        return this;
    }

    public TrackInfoBuilder duration(String duration) {
        this.duration = orEmpty(duration);
        return this;
    }

    public TrackInfoBuilder genre(String genre) {
        this.genre = orEmpty(genre);
        return this;
    }

    public TrackInfo build() {
        // The argument order must match TrackInfo's constructor; all six are Strings, so a swap
        // would still compile without error.
        return new TrackInfo(this.title, this.artist, this.album, this.year, this.duration, this.genre);
    }
}
