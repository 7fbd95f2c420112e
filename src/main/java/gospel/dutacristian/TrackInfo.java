package gospel.dutacristian;

/**
 * Tags read from one audio file. Fields are never null, so the dialog needs no null checks.
 */
public final class TrackInfo {
    /**
     * Immutable, so one instance serves every unreadable file.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");

    /**
     * Package-visible; title, duration and genre are read directly, having no getters.
     */
    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    /**
     * Takes values as given. The no-null rule holds because EMPTY and TrackInfoBuilder pass only
     * non-null strings.
     */
    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared result for a file whose tags could not be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getYear() {
        return this.year;
    }
}
