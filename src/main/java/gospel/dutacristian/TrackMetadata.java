/*
 * Mutable record of title, artist, album, genre and a tag list, tied to its parser; every field
 * starts empty, never null.
 */
package gospel.dutacristian;

import java.util.ArrayList;
import java.util.List;

final class TrackMetadata {
    final MetadataParser owner;
    String title;
    String artist;
    String album;
    String genre;
    List<String> tags;

    TrackMetadata(MetadataParser owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tags = new ArrayList<String>();
    }
}
