/*
 * Sends load, save and expand requests to Audio109729_PlaylistManager as intents. Each test checks
 * the broadcasts the manager answers with, the playlist it holds afterwards and the JSON file it
 * writes. Every request goes through run(), which clears earlier broadcasts, starts the manager,
 * waits until it is no longer active and reduces each answer to its name plus any status. The last
 * two tests use Playlist directly: one shows how moveToNext follows the repeat mode at the end of
 * the list, the other that a shuffled playlist visits every track once in its own order. tearDown
 * clears the HTTP proxy properties so that no test leaves them set.
 */
package gospel.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist manager's load, save and expand answers, and the play order rules of Playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action and broadcast names start with this prefix, followed by action. or broadcast. and
     * then the name.
     */
    private static final String PREFIX = "gospel.dutacristian.Audio109729.PlaylistManager.";
    private static final String EXTRA = "gospel.dutacristian.PlaylistManager.extra.";
    private static final String FILE = "Audio109729_playlist.json";
    /**
     * One day in milliseconds, 24 × 3600 × 1000, passed as the maximum age of a file to load.
     */
    private static final long DAY = 86400000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.install();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio109729_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Installs a playlist built without resources under the test name, then asks the manager to
     * fill it from the four resource arrays and the feed and to save it afterwards.
     */
    private Intent expand() {
        Audio109729_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setName("Audio109729/test").build());
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio109729_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio109729_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio109729_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio109729_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A load request that accepts the file only if it is younger than maxAge milliseconds.
     */
    private Intent load(long maxAge) {
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the request through the manager and returns the broadcasts it answered with. */
    private List<String> run(Intent request) {
        shadowOf(app).clearBroadcastIntents();
        app.startService(request);
        AndroidHost.waitFor(() -> !Audio109729_PlaylistManager.isActive(app));
        List<String> answers = new ArrayList<>();
        for (Intent answer : shadowOf(app).getBroadcastIntents()) {
            // Every answer must carry the default category.
            assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
            String status = answer.getStringExtra(EXTRA + "STATUS");
            // For example, broadcast.ERROR with status ERROR_EXPANDING becomes "ERROR
            // ERROR_EXPANDING"; an answer without a status is the name alone.
            answers.add(answer.getAction().substring((PREFIX + "broadcast.").length()) + (status == null ? "" : " " + status));
        }
        return answers;
    }

    @Test
    public void expandAddsTheFeedEpisodesAndSavesThemForTheNextLoad() throws Exception {
        // One expand request answers twice because SAVE_AFTER_EXPANDING is set.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        assertEquals(PlaylistStatus.SAVED, Audio109729_PlaylistManager.getStatus(app));
        Playlist expanded = Audio109729_PlaylistManager.getPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Live Radio", expanded.getItem(3).getTitle());
        AudioItem episode = expanded.getItem(4);
        assertEquals(Arrays.asList("Episode One", "The first sermon.", "http://podcast.example.com/ep1.mp3",
                "Duta Cristian", "Sunday Sermons", "2026"), Arrays.asList(episode.getTitle(), episode.getDescription(),
                episode.getUri(), episode.getArtist(), episode.getAlbum(), episode.getYear()));
        assertTrue(episode.isCacheable());
        // The saved JSON must keep the episode's album.
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"album\":\"Sunday Sermons\""));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(DAY)));
        Playlist loaded = Audio109729_PlaylistManager.getPlaylist();
        // Loading builds a new instance whose items match the expanded one.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals("Duta Cristian 2026", loaded.getItem(4).getArtist() + " " + loaded.getItem(4).getYear());

        // A shuffled playlist comes back in the order it was saved in.
        loaded.setPlaylistMode(PlaylistMode.SHUFFLE);
        loaded.shuffle();
        Audio109729_PlaylistManager.setPlaylist(loaded);
        run(request("SAVE"));
        run(load(DAY));
        // sharesOrderWith confirms that the shuffled play order survived the save and the load.
        assertTrue(Audio109729_PlaylistManager.getPlaylist().sharesOrderWith(loaded));
    }

    @Test
    public void loadAnswersNotLoadedForAMissingOldOrUnreadableFile() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(DAY)));

        Audio109729_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setName("Audio109729/test").setResources(app).build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(request("SAVE")));
        File file = new File(app.getFilesDir(), FILE);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        // A file two days old exceeds the one-day limit, so it is not loaded.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(DAY)));

        // A fresh file naming a repeat mode that does not exist cannot be read back.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The repeat mode is stored by name; replacing OFF with an unknown name makes the whole
        // file unreadable and the status NOT_LOADED.
        Files.write(file.toPath(), json.replace("\"OFF\"", "\"SOMETIMES\"").getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(DAY)));
        assertEquals(PlaylistStatus.NOT_LOADED, Audio109729_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandOfAPageThatIsNotAFeedKeepsTheArrayTracks() {
        AndroidHost.page(AndroidHost.FEED_URL, "text/html", "<html><body>Moved</body></html>");
        // The HTML page fails as a feed: the manager answers ERROR, still answers EXPANDED with
        // the array tracks, and writes no file despite the save flag.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "PLAYLIST_EXPANDED"), run(expand()));
        Playlist kept = Audio109729_PlaylistManager.getPlaylist();
        assertEquals(5, kept.size());
        // Row 4 is still the podcast entry from the arrays, not an episode from the feed.
        assertTrue(kept.getItem(4).isPodcast());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = new PlaylistBuilder(app).setName("Audio109729/test").setResources(app).build();
        int last = playlist.size() - 1;
        playlist.setCurrentIndex(last);
        // With the default repeat mode, an automatic advance at the last track returns false and
        // stays there, while a manual one wraps to 0.
        assertFalse(playlist.moveToNext(TrackAdvance.AUTOMATIC));
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(last);
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats the last track on an automatic advance, while ALL_TRACKS wraps it to
        // index 0.
        assertTrue(playlist.moveToNext(TrackAdvance.AUTOMATIC));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(playlist.moveToNext(TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledPlaylistPlaysInItsOwnOrder() {
        PlaylistBuilder builder = new PlaylistBuilder(app).setName("Audio109729/test").setResources(app)
                .setUseShuffledPlaylistPreference(PlaylistLoadMode.AUTOMATIC);
        Playlist sequential = builder.build();
        Playlist shuffled = builder.setShuffleMode(PlaylistMode.SHUFFLE).build();
        // One draw in 120 is the identity order; ten in a row practically never are.
        for (int i = 0; i < 10 && shuffled.sharesOrderWith(sequential); i++) {
            shuffled = builder.build();
        }
        assertFalse(shuffled.sharesOrderWith(sequential));

        List<Integer> played = new ArrayList<>();
        // Each automatic step records the index it reaches; the loop ends when moveToNext returns
        // false after the last track in shuffle order.
        while (shuffled.moveToNext(TrackAdvance.AUTOMATIC)) {
            played.add(shuffled.getCurrentIndex());
        }
        List<Integer> sorted = new ArrayList<>(played);
        sorted.sort(null);
        // Sorted, the indices are 0 to 4 once each, so every track played exactly once; unsorted
        // they differ, so the order was not sequential.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        assertFalse(sorted.equals(played));
        // From the last track played, moveToPrevious goes back to the fourth track in play order,
        // not to the index below it.
        assertTrue(shuffled.moveToPrevious());
        assertEquals(played.get(3), Integer.valueOf(shuffled.getCurrentIndex()));
    }
}
