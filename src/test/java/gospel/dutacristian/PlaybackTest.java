/*
 * Plays tracks through the main screen against the AudioService instance that AndroidHost returns,
 * with Robolectric's ShadowMediaPlayer supplying media info and errors. The helpers tap rows,
 * click views and menu items and then settle, while idle moves the main looper's clock so that
 * playback time and the paused blinking advance. Tests check both the screen's views and the
 * service's state, position and playlist. They cover seeking, pause and resume, stop, shuffle
 * order, repeat at a track's end and playback errors. They also cover how a screen that stops and
 * comes back shows the current track.
 */
package gospel.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The main screen's playback, driven as a user does it, against the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ActivityController<Audio109729> controller;
    private Audio109729 screen;
    private AudioService service;

    @Before
    public void launch() {
        controller = AndroidHost.launch();
        screen = controller.get();
        service = AndroidHost.service(AudioService.class);
    }

    /**
     * Position and id are both the row, and no view is passed.
     */
    private void tap(int row) {
        screen.getListView().performItemClick(null, row, row);
        AndroidHost.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AndroidHost.settle();
    }

    private void menu(int id) {
        AndroidHost.clickMenu(screen, id);
        AndroidHost.settle();
    }

    /**
     * Advances the main looper's clock by ms, running what was scheduled in that time, such as
     * progress updates and the blink.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AndroidHost.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void tappedRowPlaysAndDraggingTheBarSeeks() {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("Track One", text(R.id.track_title));
        // 0:05 is TRACK_MS shown as minutes and seconds, and the seek bar's maximum is TRACK_MS
        // itself, so its progress is in milliseconds.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(AndroidHost.TRACK_MS, bar.getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        // fromUser true marks the change as a drag; the screen seeks the service to 3000 ms and
        // shows 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        AndroidHost.settle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesAndMenuStopClears() {
        // Play with no track chosen yet starts the first one.
        click(R.id.play);
        assertEquals("Track One", text(R.id.track_title));
        idle(1000);
        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: it is hidden 600 ms after the pause and shown
        // again by 1100 ms, still reading 0:01.
        idle(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.play);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertTrue(service.getPosition() >= 1000);

        // Stop from the menu clears the title and resets the time and the seek bar to zero.
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        // Pause pressed while the track still prepares keeps it paused once it is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AndroidHost.TRACK_MS, 1000));
        tap(0);
        controller.pause().stop().restart().start().resume();
        AndroidHost.settle();
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Pausing before preparation ends must leave the service Paused once the 1000 ms have
        // passed, rather than playing.
        click(R.id.pause);
        idle(1000);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void prevAndNextGoToTheServiceInShuffleOrder() {
        menu(R.id.shuffle_mode_on);
        tap(0);
        // The playlist's own play order says which track comes next.
        Playlist playlist = service.getPlaylist();
        playlist.moveToNext(TrackAdvance.MANUAL);
        AudioItem next = playlist.getCurrentItem();
        playlist.moveToPrevious();

        click(R.id.next);
        assertSame(next, service.getCurrentItem());
        assertEquals(next.getTitle(), text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track One", service.getCurrentItem().getTitle());
        assertEquals("Track One", text(R.id.track_title));
    }

    @Test
    public void repeatDecidesWhatFollowsATracksEnd() {
        int last = screen.playlist.size() - 1;
        tap(last);
        // With repeat off, the end of the last track stops playback and clears the title.
        idle(AndroidHost.TRACK_MS + 100);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));

        menu(R.id.repeat_mode_all);
        tap(last);
        idle(AndroidHost.TRACK_MS + 100);
        // Repeat all wraps from the last track to index 0 and plays Track One.
        assertEquals(0, screen.playlist.getCurrentIndex());
        assertEquals("Track One", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        // Repeat one restarts the same track: after one more track length it is still at index 0
        // and playing, near the start.
        idle(AndroidHost.TRACK_MS);
        assertEquals(0, screen.playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, service.getState());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void unplayableTrackShowsTheErrorAsTitle() {
        String stream = "http://stream.example.com:8000/";
        // Setting the stream as data source throws, so the title shows the playback error with the
        // track's title and the play button stays visible.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("refused"));
        tap(screen.playlist.indexOfUri(stream));
        assertEquals(screen.getString(R.string.playback_error, "Live Radio"), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // A failure while playing ends the same way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AndroidHost.TRACK_MS, 0);
            // A media error scheduled 1000 ms into playback, which the idle below reaches.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(0);
        idle(1000);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.playback_error, "Track One"), text(R.id.track_title));
    }

    @Test
    public void comingBackShowsThePausedTrack() {
        tap(0);
        idle(1000);
        click(R.id.pause);
        // Once the screen is stopped the blink no longer runs, so the time stays visible at both
        // 600 and 1100 ms.
        controller.pause().stop();
        AndroidHost.settle();
        // A stopped screen blinks no more.
        idle(600);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        controller.restart().start().resume();
        AndroidHost.settle();

        // On return the screen takes the service's playlist instance and shows the paused track at
        // 0:01, with the blink running again.
        assertSame(service.getPlaylist(), screen.playlist);
        assertEquals("Track One", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        idle(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        // Coming back a day later while it plays, the expanded playlist shows the playing track.
        click(R.id.play);
        controller.pause().stop().destroy();
        AndroidHost.settle();
        // A file 25 hours old is past the one-day limit, so the reopened screen expands the
        // playlist afresh and must still show the track the service plays.
        assertTrue(new File(screen.getFilesDir(), "Audio109729_playlist.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        screen = AndroidHost.open().get();
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // Play pressed before the playlist has come back keeps the service's playlist.
        List<Runnable> background = new ArrayList<>();
        // Playlist tasks are only collected, so the new screen has no playlist yet when play is
        // pressed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        screen = Robolectric.buildActivity(Audio109729.class).setup().get();
        click(R.id.play);
        assertNotNull(service.getPlaylist());
    }
}
