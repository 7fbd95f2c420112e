/*
 * Opens the main screen, Audio109729, under Robolectric and checks what a user sees and sets
 * there. That covers the playlist rows, the shuffle and repeat indicators with their menu items,
 * the saved list position, the bound cache service and how the saved playlist file ages. Screens
 * come from AndroidHost.launch or open, or from Robolectric.buildActivity when a test needs to
 * drive the full lifecycle. Audio109729_PlaylistManager works in the background, so tests wait
 * until isActive is false before reading its results. Where the order of screen start and manager
 * work matters, they hold its AsyncTasks back through ShadowPausedAsyncTask.overrideExecutor.
 */
package gospel.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Resource id that Robolectric recorded when the ImageView's drawable was created; it tells
     * the on and off indicator icons apart.
     */
    private static int drawableOf(Audio109729 screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Title of the AudioItem at a row of the list adapter; in the five-row playlist, row 4 is the
     * feed episode.
     */
    private static String title(Audio109729 screen, int row) {
        return ((AudioItem) screen.getListAdapter().getItem(row)).getTitle();
    }

    /**
     * Preferences file, opened in mode 0, where the screen stores PLAYLIST_MODE and REPEAT_MODE by
     * their enum names.
     */
    private static SharedPreferences modes(Audio109729 screen) {
        return screen.getSharedPreferences("gospel.dutacristian.AudioActivity", 0);
    }

    /** Lets the screen prepare its options menu, as opening the overflow does, and tells if the item is checked. */
    private static boolean checked(Audio109729 screen, int id) {
        Menu menu = AndroidHost.menu(screen);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void startShowsThePlaylistScreen() {
        Audio109729 screen = AndroidHost.launch().get();
        assertEquals(screen.getString(R.string.app_name), screen.getSupportActionBar().getTitle());
        Menu menu = AndroidHost.menu(screen);
        assertNotNull(menu.findItem(R.id.share).getActionProvider());
        assertNotNull(menu.findItem(R.id.stop));
        ListAdapter rows = screen.getListAdapter();
        assertEquals(5, rows.getCount());
        assertEquals("Episode One", title(screen, 4));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        for (int id : new int[] {R.id.prev, R.id.next, R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(screen, R.id.indicator_repeat));

        // A screen stopped before the manager answers asks again when it comes back.
        ActivityController<Audio109729> stopped = Robolectric.buildActivity(Audio109729.class).setup().pause().stop();
        // The manager may still be working when the screen stops; waiting until it is idle means
        // the restarted screen must ask again to get its rows.
        AndroidHost.waitFor(() -> !Audio109729_PlaylistManager.isActive(stopped.get()));
        stopped.restart().start().resume();
        AndroidHost.waitFor(() -> stopped.get().getListAdapter() != null && !Audio109729_PlaylistManager.isActive(stopped.get()));
        assertEquals("Episode One", title(stopped.get(), 4));

        // A screen opened while the manager saves asks for its playlist once the save is done.
        List<Runnable> background = new ArrayList<>();
        // From here AsyncTasks are only collected, so the work queued by stopping the screen is
        // still pending when the new screen opens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        stopped.pause().stop();
        AndroidHost.settle();
        Audio109729 opened = Robolectric.buildActivity(Audio109729.class).setup().get();
        // reset restores normal execution; the collected tasks then run, and the new screen must
        // still end up with its five rows.
        ShadowPausedAsyncTask.reset();
        background.forEach(Runnable::run);
        AndroidHost.waitFor(() -> opened.getListAdapter() != null);
        assertEquals(5, opened.getListAdapter().getCount());
    }

    @Test
    public void aSavedPlaylistIsLoadedUntilItIsADayOld() {
        ActivityController<Audio109729> first = AndroidHost.launch();
        File saved = new File(first.get().getFilesDir(), "Audio109729_playlist.json");
        // launch leaves the expanded playlist saved on disk.
        assertTrue(saved.exists());
        first.pause().stop().destroy();
        // The feed now names Episode Two, so a row titled Episode One can only come from the saved
        // file.
        AndroidHost.page(AndroidHost.FEED_URL, "application/rss+xml", AndroidHost.FEED.replace("Episode One", "Episode Two"));
        // At 23 hours old the file is within the one-day limit, so the saved list is loaded
        // instead of the feed.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 23 * 3600 * 1000L));
        ActivityController<Audio109729> second = AndroidHost.open();
        assertEquals("Episode One", title(second.get(), 4));
        second.pause().stop().destroy();
        AndroidHost.waitFor(() -> !Audio109729_PlaylistManager.isActive(second.get()));
        // Saving the loaded list again does not make it younger.
        assertTrue(System.currentTimeMillis() - saved.lastModified() > 22 * 3600 * 1000L);
        // At 25 hours the file is past the limit, so the playlist is expanded again from the
        // changed feed.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        assertEquals("Episode Two", title(AndroidHost.open().get(), 4));
    }

    @Test
    public void refreshShowsTheSpinnerAndAFailedExpandKeepsTheShownEpisodes() {
        ActivityController<Audio109729> controller = AndroidHost.launch();
        Audio109729 screen = controller.get();
        // An HTML page served in place of the feed makes the refresh fail.
        AndroidHost.page(AndroidHost.FEED_URL, "text/html", "<html><body>Moved</body></html>");
        AndroidHost.clickMenu(screen, R.id.refresh);
        // While the refresh runs, the menu item shows an action view as its spinner; once the
        // manager is idle, the view is removed and the five earlier rows stay.
        assertNotNull(AndroidHost.menu(screen).findItem(R.id.refresh).getActionView());
        AndroidHost.waitFor(() -> !Audio109729_PlaylistManager.isActive(screen));
        assertNull(AndroidHost.menu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(5, screen.getListAdapter().getCount());
        assertEquals("Episode One", title(screen, 4));
        // The list saved on leaving is the one shown, so it opens again within the day.
        controller.pause().stop().destroy();
        AndroidHost.waitFor(() -> !Audio109729_PlaylistManager.isActive(screen));
        Audio109729 again = AndroidHost.open().get();
        assertEquals("Episode One", title(again, 4));
        // A refresh that brings a new episode first keeps the playing mark on the playing episode.
        again.getListView().performItemClick(null, 4, 4);
        // The new feed puts an episode with ep2.mp3 ahead of the existing item, which can shift
        // Episode One's row; the current index must follow that episode.
        AndroidHost.page(AndroidHost.FEED_URL, "application/rss+xml",
                AndroidHost.FEED.replace("<item>", "<item><enclosure url=\"http://podcast.example.com/ep2.mp3\"/></item><item>"));
        AndroidHost.clickMenu(again, R.id.refresh);
        AndroidHost.waitFor(() -> !Audio109729_PlaylistManager.isActive(again));
        assertEquals("Episode One", title(again, again.playlist.getCurrentIndex()));
    }

    @Test
    public void shuffleIndicatorTogglesAndTheSubmenuSetsIt() {
        Audio109729 screen = AndroidHost.launch().get();
        // One click on the shuffle box turns shuffle on, and the icon, toast, stored mode,
        // playlist mode and checked submenu item all change together.
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        AndroidHost.clickMenu(screen, R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(screen, R.id.indicator_shuffle));
        assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());
        assertTrue(checked(screen, R.id.shuffle_mode_off));
    }

    @Test
    public void repeatIndicatorCyclesAndTheSubmenuSetsIt() {
        Audio109729 screen = AndroidHost.launch().get();
        // Starting from OFF, each click moves one step: ONE_TRACK, then ALL_TRACKS, then OFF
        // again; the three arrays give the icon, toast and stored name for clicks one to three.
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(icons[i], drawableOf(screen, R.id.indicator_repeat));
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes(screen).getString("REPEAT_MODE", null));
        }
        AndroidHost.clickMenu(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertTrue(checked(screen, R.id.repeat_mode_all));
        // A stored name that is no mode is not read as a default.
        modes(screen).edit().putString("REPEAT_MODE", "SOMETIMES").commit();
        assertThrows(IllegalArgumentException.class, screen::getRepeatMode);
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileTheServicePlaysAnotherPlaylist() {
        Audio109729 screen = AndroidHost.launch().get();
        // The service holds a different playlist, yet prev and next still move the screen's own
        // selection.
        screen.audioService.setPlaylist(new PlaylistBuilder(screen).setName("Other/playlist").setResources(screen).build());
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        // Two steps forward reach index 1; two steps back go from 1 to 0 and then wrap to 4, the
        // last of five rows.
        assertEquals(1, screen.playlist.getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(4, screen.playlist.getCurrentIndex());
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void theListPositionIsSavedOnPauseAndTheStateOnRecreate() {
        ActivityController<Audio109729> controller = AndroidHost.launch();
        controller.get().getListView().setSelection(2);
        // Lets the selection take effect before pause records it.
        AndroidHost.settle();
        controller.get().setTrackTitle("Morning Hymn");
        controller.pause();
        // Pause stores the first visible row as listIndex in the screen's own preferences.
        assertEquals(2, controller.get().getPreferences(0).getInt("listIndex", -1));
        controller.resume();
        // recreate builds a new instance, whose track title and list position must come back from
        // the saved state.
        controller.recreate();
        Audio109729 screen = controller.get();
        AndroidHost.waitFor(() -> screen.getListAdapter() != null && !Audio109729_PlaylistManager.isActive(screen));
        assertEquals("Morning Hymn", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(2, screen.getListView().getFirstVisiblePosition());
    }

    @Test
    public void theScreenBindsTheCacheAndSelectsItsFile() {
        ActivityController<Audio109729> controller = AndroidHost.launch();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        assertSame(cache, controller.get().audioCacheService);
        // The screen makes the cache load its own map file, Audio109729_cache.dat.
        AndroidHost.waitFor(() -> "Audio109729_cache.dat".equals(cache.loadedFileName));
        controller.pause().stop();
        // Stopping the screen unbinds at least two service connections.
        assertTrue(shadowOf(controller.get().getApplication()).getUnboundServiceConnections().size() >= 2);
    }
}
