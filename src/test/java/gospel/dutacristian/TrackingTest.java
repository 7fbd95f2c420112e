/*
 * Covers helpers around the main screen. ActivityLauncher is shown to defer startActivity until
 * the main looper runs. ActivityTracker is shown to hold the content layout only between creation
 * and destruction. AdFallbackManager is shown to add no views while moving its static index.
 * SetRingtoneService is shown to answer with a broadcast action and, on success, to leave a
 * MediaStore row that is the default for the chosen type. The service is started with the same
 * extras the main screen sends, and its reply is read from the application's recorded broadcasts.
 */
package gospel.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Prefix shared by the service's intent extras and the actions it broadcasts in reply.
     */
    private static final String SERVICE = "gospel.dutacristian.SetRingtoneService.";

    @Test
    public void launchStartsTheActivityAfterTheCurrentCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));
        ActivityLauncher.launch(activity, intent);
        // Nothing is started during the call itself; the intent is posted and sent only when the
        // main looper runs.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intent.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void mainScreenLifecycleReachesTheTrackerAndFallbacksShowNothing() {
        ActivityController<Audio109729> controller = AndroidHost.launch();
        Audio109729 screen = controller.get();
        LinearLayout content = (LinearLayout) screen.findViewById(R.id.contentLayout);
        assertSame(content, ActivityTracker.contentLayout);
        int views = content.getChildCount();

        AdFallbackManager fallbacks = new AdFallbackManager();
        // The fallback index is a static field shared by all instances, so it is reset before
        // counting.
        fallbacks.resetFallbackIndex();
        fallbacks.showNextFallback(screen, content);
        fallbacks.showNextFallback(screen, content);
        fallbacks.showNextFallback(screen, null);
        // No fallback adds a child to the layout, even when passed a null container, yet the
        // static index ends at 2 after three calls.
        assertEquals(views, content.getChildCount());
        assertEquals(2, (int) ReflectionHelpers.getStaticField(AdFallbackManager.class, "currentFallbackIndex"));
        fallbacks.resetFallbackIndex();
        assertEquals(0, (int) ReflectionHelpers.getStaticField(AdFallbackManager.class, "currentFallbackIndex"));

        controller.pause().resume().pause().stop().destroy();
        // Going through destroy clears the tracker's reference to the layout.
        assertNull(ActivityTracker.contentLayout);
    }

    @Test
    public void setRingtoneServiceSetsTheTrackOrAnswersError() {
        AndroidHost.install();
        Application app = RuntimeEnvironment.getApplication();
        // An asset name that does not exist ends in the ERROR reply.
        assertEquals(SERVICE + "ERROR", setRingtone(new AudioItem("Gone", "gone.wav", "", "asset"), RingtoneManager.TYPE_ALARM));

        AudioItem track = new AudioItem("Track One", "track1.wav", "", "asset");
        AudioItem episode = new AudioItem("Episode One", "http://podcast.example.com/ep1.mp3", "", "audio");
        // These three arrays are parallel: each index pairs a ringtone type with its MediaStore
        // flag column and the folder name the copied file lands in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < types.length; i++) {
            // Notification uses the podcast episode, a web file, so both the asset and URL sources
            // are covered.
            AudioItem item = i == 1 ? episode : track;
            assertEquals(SERVICE + "RINGTONE_SET", setRingtone(item, types[i]));
            // The new default URI for the type must resolve to a row with the item's title, the
            // flag for that type set to 1, and a non-empty file in the matching folder.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(item.getTitle(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
                File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(dirs[i], file.getParentFile().getName());
                assertTrue(file.length() > 0);
            }
        }
    }

    /** Starts the service with the intent Audio109729.setRingtone builds; returns the action it answers. */
    private static String setRingtone(AudioItem item, int type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", new Playlist("Audio109729/playlist_559649_271569_109729").getFolder());
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // Clearing the recorded broadcasts first makes get(0) below this service's own reply.
        shadowOf(app).clearBroadcastIntents();
        // startCommand passes flags 0 and start id 1; the reply is broadcast later, hence the wait
        // that follows.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        AndroidHost.waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent reply = shadowOf(app).getBroadcastIntents().get(0);
        assertTrue(reply.hasCategory(Intent.CATEGORY_DEFAULT));
        return reply.getAction();
    }
}
