package gospel.dutacristian;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an RSS 2.0 podcast feed: the channel's values go into a TrackMetadata, and each item with
 * an enclosure becomes a web audio track carrying the channel's artist and album.
 */
final class MetadataParser {
    final TrackMetadata channel = new TrackMetadata(this);
    final List<AudioItem> episodes = new ArrayList<AudioItem>();

    /** Throws when the document is not XML or its root is not rss, so a web page is no feed. */
    void parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
            throw new IOException("not an RSS feed: " + parser.getName());
        }
        boolean inItem = false;
        String title = "", description = "", url = "", year = "";
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // Checked before the START_TAG filter. The item is kept only when its enclosure gave a
            // url, then all values are reset.
            if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                // getAttributeValue gives null for an enclosure without a url, hence the null
                // check.
                if (url != null && url.length() > 0) {
                    this.episodes.add(new AudioItem(title, url, description, "audio").setYear(year));
                }
                inItem = false;
                title = description = url = year = "";
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Depth 3 is a child of <channel>, depth 4 a child of <item> (or of <image>, skipped).
            int depth = parser.getDepth();
            if ("item".equals(name)) {
                inItem = true;
            } else if (inItem && depth == 4) {
                if ("title".equals(name)) {
                    // nextText leaves the parser on the end tag, so the loop continues with the
                    // event after it.
                    title = parser.nextText();
                } else if ("description".equals(name)) {
                    description = parser.nextText();
                } else if ("enclosure".equals(name)) {
                    url = parser.getAttributeValue(null, "url");
                } else if ("pubDate".equals(name)) {
                    year = yearOf(parser.nextText());
                }
            } else if (!inItem && depth == 3) {
                // The parser gives local names; the prefix tells itunes:category (which nests) from category.
                String qualified = parser.getPrefix() == null ? name : parser.getPrefix() + ":" + name;
                if ("title".equals(qualified)) {
                    this.channel.album = parser.nextText();
                } else if ("itunes:author".equals(qualified) || ("author".equals(qualified) && this.channel.artist.length() == 0)) {
                    this.channel.artist = parser.nextText();
                } else if ("category".equals(qualified)) {
                    this.channel.genre = parser.nextText();
                } else if ("itunes:keywords".equals(qualified)) {
                    // Each piece is kept after trimming: "a, b" gives tags "a" and "b", and empty
                    // or repeated pieces stay.
                    for (String tag : parser.nextText().split(",")) {
                        this.channel.tags.add(tag.trim());
                    }
                }
            }
        }
        // Done after the whole document, because the channel's author or title may come after its
        // items.
        for (AudioItem episode : this.episodes) {
            episode.setArtist(this.channel.artist).setAlbum(this.channel.album);
        }
    }

    /** The year of an RFC 822 date such as "Tue, 10 Jun 2003 04:00:00 GMT". */
    private static String yearOf(String date) {
        // Takes the first four digits, e.g. "2003" from the example. A date without four digits
        // gives "".
        Matcher matcher = Pattern.compile("\\d{4}").matcher(date);
        return matcher.find() ? matcher.group() : "";
    }
}
