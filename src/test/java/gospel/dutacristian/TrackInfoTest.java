/*
 * Drives the main screen's row context menu and options menu, then checks what reaches the user:
 * dialog sections, started intents, toasts and list scrolling. Every test starts from a freshly
 * launched screen. Lookups run as AsyncTasks, so tests either wait for screen.showingTrackInfo or
 * hold the task executor to control when the work runs. Tags are registered with
 * ShadowMediaMetadataRetriever under the exact DataSource the app will open, and statistics pages
 * are served through AndroidHost.page.
 */
package gospel.dutacristian;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Track info from the row context menu (asset tags, web file tags, stream statistics), share, and the
 * options menu items the info helper serves. Rows after launch: 3 assets, the stream, the podcast episode.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The statistics page fetched for the stream row; each test registers its body through
     * AndroidHost.page.
     */
    private static final String STATS = "http://stream.example.com:8000/7.html";
    private Audio109729 screen;

    @Before
    public void setUp() {
        screen = AndroidHost.launch().get();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the proxy settings and DataSource's descriptor
        // transform are cleared here; otherwise they would carry over into later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        DataSource.reset();
    }

    /**
     * The menu item's id is the row index and its group id picks the action: these tests use group
     * 6 for track info and group 4 for share.
     */
    private void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Asks for a row's track info; returns the visible sections of the info dialog, hidden ones as null. */
    private List<String> info(int row) {
        // The lookup first shows a ProgressDialog and replaces it with the info dialog only once
        // the background work finishes, hence the wait on showingTrackInfo.
        pick(6, row);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AndroidHost.waitFor(() -> screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        // The order of these ids fixes the order of the returned list: title, artist, album, year,
        // statistics.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView text = dialog.findViewById(id);
            shown.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
        // Runs the main-looper work queued by the dismissal, so the next info call starts from a
        // quiet screen.
        AndroidHost.settle();
        return shown;
    }

    @Test
    public void infoShowsTheTagsOfAnAssetAndOfAWebFile() throws Exception {
        // The asset is read through its descriptor; key it by its offset in the resource apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The keys must equal the DataSource the app builds from the same descriptor, start offset
        // and length, or the retriever finds no tags.
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio109729/track1.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUMARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Hymns");
        // No title tag is registered, so "Track One" is the row's own title; the album-artist tag
        // fills the artist section, and year and statistics stay hidden.
        assertEquals(Arrays.asList("Track One", "Choir", "Hymns", null, null), info(0));

        // A web file is keyed by its URL plus an empty header map, which must match what the app
        // passes to the retriever.
        DataSource episode = DataSource.toDataSource("http://podcast.example.com/ep1.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(episode, METADATA_KEY_ARTIST, "Pastor");
        ShadowMediaMetadataRetriever.addMetadata(episode, METADATA_KEY_YEAR, "2026");
        assertEquals(Arrays.asList("Episode One", "Pastor", null, "2026", null), info(4));
    }

    @Test
    public void streamInfoShowsTheStatisticsPageUntilItFails() {
        // Worked example: the fields split on commas are 12 current listeners, 1 for online, 40
        // peak, 500 max, 9 unique and 128 kbps. The rest of the body, "Morning Hymn, Part 2", is
        // kept whole despite its comma, so the song is everything after the sixth comma.
        AndroidHost.page(STATS, "text/html", "<html><body>12,1,40,500,9,128,Morning Hymn, Part 2</body></html>");
        // The song is appended to the row title after a blank line; only the title and statistics
        // sections are visible for a stream.
        assertEquals(Arrays.asList("Live Radio\n\nMorning Hymn, Part 2", null, null, null, "Stream is online\n"
                + "Listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps"), info(3));

        // A page in another format (-3) is recorded; the URL is not fetched again, even once the page is fine.
        AndroidHost.page(STATS, "text/html", "<html><body>Server full</body></html>");
        assertEquals(Arrays.asList("Live Radio", null, null, null, null), info(3));
        // lastHtml holds the stream's base URL, the statistics address without its page name.
        assertEquals("http://stream.example.com:8000/", screen.lastHtml);
        AndroidHost.page(STATS, "text/html", "<html><body>1,1,1,1,1,64,Hymn</body></html>");
        // A well-formed page no longer changes the result, because the recorded URL is skipped.
        assertEquals(Arrays.asList("Live Radio", null, null, null, null), info(3));

        // A page that cannot be fetched (-1) ends the lookup with empty statistics too.
        List<Object> got = new ArrayList<>();
        // Calls the fetch task directly; a failed fetch is expected to report onResolveError with
        // -1 first and then onResolved with empty metadata, in that order.
        new MetadataFetchTask(new TrackResolveCallback() {
            public void onResolved(StreamMetadata metadata) {
                got.add(metadata);
            }

            public void onResolveError(String url, int errorCode) {
                got.add(url + " " + errorCode);
            }
        }).execute("http://down.example.com:8000/");
        AndroidHost.waitFor(() -> got.size() == 2);
        assertEquals(Arrays.asList("http://down.example.com:8000/ -1", StreamMetadata.empty()), got);
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        // The executor override parks each AsyncTask's work in this list instead of running it, so
        // the lookup stays pending while the dialog is cancelled.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(6, 3);
        ShadowDialog.getLatestDialog().cancel();
        AndroidHost.settle();
        assertNull(screen.pendingTask);
        // Running the parked work after the cancel must not bring up the info dialog.
        background.forEach(Runnable::run);
        AndroidHost.settle();
        assertFalse(screen.showingTrackInfo);

        // The progress dialog without a pending item (as restored after a restart) gives up.
        screen.showDialog(3);
        AndroidHost.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        // Recreated while an asset's info is read, before the playlist comes back, it reads it again.
        ShadowPausedAsyncTask.reset();
        // The executor is reset before opening and overridden only afterwards, so the new screen's
        // own start-up tasks run normally and only the info read for row 0 is parked.
        ActivityController<Audio109729> controller = AndroidHost.open();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        screen = controller.get();
        pick(6, 0);
        screen = controller.recreate().get();
        // Dialog 3 is the progress dialog; showing it on the recreated instance, whose pending
        // item is the one carried over, with the parked work now run, must end in the info dialog.
        screen.showDialog(3);
        ShadowPausedAsyncTask.reset();
        background.forEach(Runnable::run);
        AndroidHost.waitFor(() -> screen.showingTrackInfo);
    }

    @Test
    public void shareSendsTheRowAndTheNowPlayingText() throws Exception {
        // Group 4 shares row 4, the podcast episode; its text takes the form "Listening to <title>
        // (<details>) <url>".
        pick(4, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode One (Duta Cristian, Sunday Sermons, 2026) http://podcast.example.com/ep1.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Clicking row 1 makes Track Two the current track, and rebuilding the options menu gives
        // the share provider the new text.
        screen.onListItemClick(screen.getListView(), null, 1, 1);
        screen.invalidateOptionsMenu();
        AndroidHost.settle();
        Object provider = ((ActionProviderWrapper) AndroidHost.menu(screen).findItem(R.id.share).getActionProvider()).unwrap();
        assertTrue(provider instanceof ShareActionProvider);
        // The chooser model is reached by reflection under the history file name
        // share_history.xml; its intent is what the share action provider offers.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
                "get", ClassParameter.from(Context.class, screen), ClassParameter.from(String.class, "share_history.xml"));
        Intent offered = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        // For an asset row the text is only the title, with no details and no URL.
        assertEquals("Listening to Track Two", offered.getStringExtra(Intent.EXTRA_TEXT));
        AndroidHost.clickMenu(screen, R.id.share);
        assertEquals("Listening to Track Two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void menuItemsAndTitle() {
        assertEquals("Duta Cristian", screen.getSupportActionBar().getTitle().toString());
        AndroidHost.clickMenu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // With a track playing from a row below a short screen, the list goes to that row.
        screen.onListItemClick(screen.getListView(), null, 4, 4);
        screen.getListView().setSelection(0);
        AndroidHost.settle();
        assertTrue(screen.getListView().getLastVisiblePosition() < 4);
        AndroidHost.clickMenu(screen, R.id.goto_current_track);
        AndroidHost.settle();
        assertTrue(screen.getListView().getLastVisiblePosition() >= 4);
        // The toast count stays at 1, so the successful jump to row 4 shows no toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // clickMenu returns true only if the about item was handled.
        assertTrue(AndroidHost.clickMenu(screen, R.id.about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        ShadowAlertDialog shown = shadowOf(about);
        assertEquals("Duta Cristian", shown.getTitle().toString());
        assertEquals(screen.getString(R.string.about_dialog_text), shown.getMessage().toString());
    }
}
