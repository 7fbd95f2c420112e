/*
 * Holds one track's text fields and derives its behaviour from the type word: getAudioUri marks
 * streams, isAsset selects asset loading, and isCacheable and isPodcast decide downloading and
 * feed expansion. The constructor and setters turn null into an empty string. Parcelling writes
 * the seven strings in a fixed order, and CREATOR reads them back through the same constructor and
 * setters.
 */
package gospel.dutacristian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The type is the word from the track types array ("asset", "audio", "stream",
 * "podcast"); text fields are never null so readers need no null checks.
 */
public final class AudioItem implements Parcelable {
    private final String title;
    private final String uri;
    private final String description;
    private final String type;
    private String artist = "";
    private String album = "";
    private String year = "";

    public AudioItem(String title, String uri, String description, String type) {
        this.title = text(title);
        this.uri = text(uri);
        this.description = text(description);
        this.type = text(type);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public AudioItem setArtist(String artist) {
        this.artist = text(artist);
        return this;
    }

    public AudioItem setAlbum(String album) {
        this.album = text(album);
        return this;
    }

    public AudioItem setYear(String year) {
        this.year = text(year);
        return this;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUri() {
        return this.uri;
    }

    public String getDescription() {
        return this.description;
    }

    public String getType() {
        return this.type;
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

    public AudioUri getAudioUri() {
        // Only the type sets the stream flag: an https link of type "audio" gets false, and any
        // item of type "stream" gets true.
        return new AudioUri(this.uri, "stream".equals(this.type));
    }

    public boolean isAsset() {
        return "asset".equals(this.type);
    }

    public boolean isWebLink() {
        return this.uri.startsWith("http://") || this.uri.startsWith("https://");
    }

    /** Only a web audio file can be downloaded: assets are local and streams and feeds never end. */
    public boolean isCacheable() {
        return "audio".equals(this.type);
    }

    public boolean isPodcast() {
        return "podcast".equals(this.type);
    }

    /**
     * Items match by URI alone, so two entries with the same URI and different titles count as the
     * same track; a null on either side gives false.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.uri);
        out.writeString(this.description);
        out.writeString(this.type);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates these calls left to right, so the reads follow writeToParcel's order:
            // title, uri, description and type, then artist, album and year.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString())
                    .setArtist(in.readString()).setAlbum(in.readString()).setYear(in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
