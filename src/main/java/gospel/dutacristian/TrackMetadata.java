package gospel.dutacristian;

import java.util.ArrayList;
import java.util.List;

final class TrackMetadata {
    final MetadataParser owner;
    String title;
    String artist;
    String album;
    String genre;
    List tags;

    /**
     * Text fields start empty rather than null and tags start as an empty list, so readers need no
     * null checks.
     */
    private TrackMetadata(MetadataParser owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tags = new ArrayList();
    }

    /**
     * The byte parameter only exposes the private constructor to other classes.
     */
    TrackMetadata(MetadataParser owner, byte b) {
        this(owner);
    }
}
