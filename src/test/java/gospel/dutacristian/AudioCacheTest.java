/*
 * Drives AudioCacheService under Robolectric through its intents and its direct calls. The tests
 * cover downloading into the cache, rejecting HTML and cut-off bodies, needing a network,
 * cancelling, deleting, and saving, loading and switching cache map files. Each test takes the
 * service instance from AndroidHost in setUp after AndroidHost.install. It then checks results
 * both through the service's own queries and through its broadcasts. sent() turns those broadcasts
 * into short strings and clears them, so each assertion sees only what was broadcast since the
 * previous call. Network failures are staged by pointing the http.proxyPort property at a local
 * ServerSocket, and a finally block restores it.
 */
package gospel.dutacristian;

import static gospel.dutacristian.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Episode URI used across the tests; the download test expects its cached copy to be named
     * ep1.mp3 directly inside the cache directory.
     */
    private static final String EP1 = "http://podcast.example.com/ep1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;

    @Before
    public void setUp() {
        AndroidHost.install();
        cache = AndroidHost.service(AudioCacheService.class);
    }

    /**
     * Starts the cache service with one action and one string extra, which is how deletes, saves
     * and loads are requested below.
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
    }

    /** The cache service's broadcasts since the last call, with their status and autoplay extras. */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith("gospel.dutacristian.AudioCache.broadcast.")) {
                // 41 is the length of the prefix tested on the line above, so only the broadcast's
                // own name stays; for example, a DOWNLOADED broadcast carrying EXTRA_AUTOPLAY true
                // becomes DOWNLOADED:true.
                String s = i.getAction().substring(41);
                s += i.hasExtra(EXTRA_STATUS) ? ":" + i.getStringExtra(EXTRA_STATUS) : "";
                s += i.hasExtra(EXTRA_AUTOPLAY) ? ":" + i.getBooleanExtra(EXTRA_AUTOPLAY, false) : "";
                out.add(s);
            }
        }
        // Clearing makes each call return only the broadcasts sent since the previous call, so
        // each expected list below belongs to one step.
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    /**
     * Writes a four-byte file at the path the service generates for the URI and registers it as
     * complete, so isCached holds without any download.
     */
    private File cachedFile(String uri) throws Exception {
        File file = new File(cache.generatePath(uri));
        file.getParentFile().mkdirs();
        new FileWriter(file).append("data").close();
        cache.setPath(uri, file.getPath());
        cache.setComplete(uri, true);
        return file;
    }

    @Test
    public void downloadsIntoTheCacheRefusesHtmlAndNeedsANetwork() throws Exception {
        app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, EP1).putExtra(EXTRA_AUTOPLAY, true));
        // The autoplay extra set on this intent comes back on the DOWNLOADED broadcast as true in
        // the list below.
        AndroidHost.waitFor(() -> cache.isCached(EP1));
        assertEquals(cache.getCacheDirectory() + "/ep1.mp3", cache.getPath(EP1));
        assertEquals("ID3x", new String(Files.readAllBytes(new File(cache.getPath(EP1)).toPath())));
        assertEquals("[STATUS_CHANGE:QUEUED, STATUS_CHANGE:DOWNLOADING, DOWNLOADING, STATUS_CHANGE:DOWNLOADED, DOWNLOADED:true]",
                sent().toString());

        // Asking again for a cached URI is accepted but fetches nothing; the service answers READY
        // and ALREADY_IN_CACHE, carrying autoplay false.
        assertTrue(cache.download(EP1, false, false));
        AndroidHost.settle();
        assertEquals("[STATUS_CHANGE:READY, ALREADY_IN_CACHE:false]", sent().toString());

        String page = "http://podcast.example.com/login?next=ep2.mp3";
        // The page is served as text/html, so the service must reject it: its status becomes
        // ERROR, no file stays at its path, and the ERROR broadcast names the URI and the content
        // type.
        AndroidHost.page(page, "text/html; charset=utf-8", "<html>log in</html>");
        cache.download(page, false, false);
        AndroidHost.waitFor(() -> cache.getStatus(page) == CacheStatus.ERROR);
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(cache.isCached(page));
        // Searched among the raw broadcasts, which hold only those sent since the sent() call
        // above cleared the list.
        Intent error = shadowOf(app).getBroadcastIntents().stream().filter(i -> BROADCAST_ERROR.equals(i.getAction())).findFirst().get();
        assertEquals(page, error.getStringExtra(EXTRA_FILE));
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));

        // Each URI keeps its own file in the cache directory.
        assertNotEquals(cache.getPath(EP1), cache.generatePath(EP1 + "?id=2"));
        // A URI ending in /.. must still yield a file directly inside the cache directory once the
        // path is made canonical, so a generated name cannot climb out of it.
        assertEquals(new File(cache.getCacheDirectory()).getCanonicalPath(),
                new File(cache.generatePath(EP1 + "/..")).getCanonicalFile().getParent());

        // A body cut off before its announced length is an error, not a cached file.
        String cutOff = "http://podcast.example.com/ep2.mp3", port = System.getProperty("http.proxyPort");
        // Port 0 takes any free loopback port and the backlog is 1; pointing http.proxyPort at it
        // lets the thread below answer the download's request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and drops request lines up to the blank line that ends the headers,
                    // then replies.
                    while (!request.readLine().isEmpty()) { }
                    // Content-Length announces 10 bytes, but only the four bytes of ID3x are
                    // written before the socket closes, so the body ends short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 10\r\n\r\nID3x".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            cache.download(cutOff, false, false);
            AndroidHost.waitFor(() -> cache.getStatus(cutOff) == CacheStatus.ERROR);
        } finally {
            // Puts back the earlier port, so later requests in this test do not go to the closed
            // socket.
            System.setProperty("http.proxyPort", port);
        }
        assertFalse(new File(cache.getPath(cutOff)).exists());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network reported as disconnected, download returns false at once: no
        // service is started and the URI's status stays NONE.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(cache.download("http://podcast.example.com/ep3.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheStatus.NONE, cache.getStatus("http://podcast.example.com/ep3.mp3"));
    }

    @Test
    public void cancelStopsAStalledDownload() throws Exception {
        // A socket that is never accepted: the connection opens and the answer never comes.
        String port = System.getProperty("http.proxyPort");
        // With backlog 1 the connection completes even though accept is never called, so the
        // download waits for a reply that never comes until it is cancelled.
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(stall.getLocalPort()));
            cache.download(EP1, false, false);
            AndroidHost.waitFor(() -> cache.getStatus(EP1) == CacheStatus.DOWNLOADING);
            // Asked for again while it runs, it is still cancelled.
            cache.download(EP1, false, false);
            cache.cancelDownload(EP1);
            AndroidHost.waitFor(() -> cache.getStatus(EP1) == CacheStatus.CANCELLED);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Cancelling must leave neither the final file nor the one with the .part suffix behind.
        assertFalse(new File(cache.getPath(EP1)).exists());
        assertFalse(new File(cache.getPath(EP1) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileOrOnlyMarksAGoneFileReady() throws Exception {
        File file = cachedFile(EP1);
        // Drops the broadcasts caused by setting up the file, so the next sent() holds only the
        // delete's.
        sent();
        start(ACTION_DELETE, EXTRA_FROM_URI, EP1);
        AndroidHost.waitFor(() -> !cache.isCached(EP1));
        assertFalse(file.exists());
        assertEquals("[STATUS_CHANGE:READY, DELETED]", sent().toString());

        // Marks the URI complete again although its file is already gone; deleting then broadcasts
        // only READY, with no DELETED.
        cache.setComplete(EP1, true);
        start(ACTION_DELETE, EXTRA_FROM_URI, EP1);
        AndroidHost.settle();
        assertFalse(cache.isCached(EP1));
        assertEquals("[STATUS_CHANGE:READY]", sent().toString());
    }

    @Test
    public void savesAndLoadsTheMapAndSwitchesFiles() throws Exception {
        cachedFile(EP1);
        cache.setPosition(EP1, 1234);
        // Saves the map, with position 1234, into a.dat, then zeroes the position so that only the
        // load can bring 1234 back.
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "a.dat");
        AndroidHost.waitFor(() -> !cache.saving);
        cache.setPosition(EP1, 0);
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "a.dat");
        AndroidHost.waitFor(() -> !cache.loading);
        assertEquals(1234, cache.getCacheItem(EP1).position);
        assertTrue(cache.isCached(EP1));
        // Setting the status directly also broadcasts STATUS_CHANGE, which is the third entry
        // expected below.
        cache.setStatus(EP1, CacheStatus.READY);
        assertEquals("[SAVED, LOADED, STATUS_CHANGE:READY]", sent().toString());

        // Another file's reply leaves the cache as it is; an unreadable file answers ERROR.
        ContextTask loaded = cache.cache;
        // A LOADED reply naming other.dat, not the file the service asked for, carries an empty
        // map; the assertSame below shows it is ignored.
        app.sendBroadcast(new Intent("gospel.dutacristian.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, "other.dat")
                .putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap()));
        // Half of a JSON object, which cannot be parsed.
        new FileWriter(new File(app.getFilesDir(), "bad.dat")).append("{not json").close();
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "bad.dat");
        AndroidHost.waitFor(() -> !cache.loading);
        assertSame(loaded, cache.cache);
        // Discards the broadcasts from the foreign reply and from the failed load.
        sent();

        // switchTo saves the loaded a.dat first; b.dat does not exist yet, so it loads empty.
        cache.setPosition(EP1, 99);
        // switchTo writes the current map, with position 99, to a.dat and then loads b.dat; since
        // b.dat does not exist, the new map is empty and lacks EP1.
        cache.switchTo("b.dat");
        AndroidHost.waitFor(() -> "b.dat".equals(cache.loadedFileName));
        assertEquals("[SAVED, LOADED]", sent().toString());
        assertFalse(cache.contains(EP1));
        cache.switchTo("a.dat");
        AndroidHost.waitFor(() -> "a.dat".equals(cache.loadedFileName));
        // Switching back reads a.dat as written by the previous switch, so the 99 set before it
        // survives.
        assertEquals(99, cache.getCacheItem(EP1).position);
    }
}
