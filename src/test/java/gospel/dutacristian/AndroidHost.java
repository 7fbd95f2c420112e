package gospel.dutacristian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays Android's part for the tests and the start: binds the services to their real binders, runs the
 * services the app starts, gives MediaPlayer's stand-in media info for any data source, and answers the
 * shipped example.com addresses from a local server reached through the JVM's proxy setting.
 */
final class AndroidHost {
    /**
     * Duration in milliseconds that every data source reports.
     */
    static final int TRACK_MS = 5000;
    static final String FEED_URL = "http://podcast.example.com/feed.xml";
    /**
     * One episode, whose enclosure URL is also among the pages served.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Sunday Sermons</title><itunes:author>Duta Cristian</itunes:author>"
            + "<itunes:category text=\"Religion\"><itunes:category text=\"Christianity\"/></itunes:category>"
            + "<item><title>Episode One</title><description>The first sermon.</description>"
            + "<pubDate>Sun, 06 Dec 2026 10:00:00 GMT</pubDate><enclosure url=\"http://podcast.example.com/ep1.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
            + "</channel></rss>";
    /** Pages the local server answers, by full URL: content type and body. */
    static final Map<String, String[]> pages = new HashMap<>();
    /**
     * One instance per service class, so binding and starting reach the same object.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records a bind among the started services; a bind runs no onStartCommand. */
    private static final List<Intent> bindIntents = new ArrayList<>();
    private static HttpServer server;
    /**
     * Keeps rising across tests, so every start gets a new id.
     */
    private static int startId;

    /** Launches the main screen as the launcher does and waits until its list shows the playlist. */
    static ActivityController<Audio109729> launch() {
        install();
        return open();
    }

    /** Opens the main screen again, with the services (and the pages served) as they are. */
    static ActivityController<Audio109729> open() {
        ActivityController<Audio109729> controller = Robolectric.buildActivity(Audio109729.class).setup();
        // The list is ready once the adapter is set and the playlist manager has stopped working.
        waitFor(() -> controller.get().getListAdapter() != null && !Audio109729_PlaylistManager.isActive(controller.get()));
        return controller;
    }

    static void install() {
        // Each test is a new app process: the playlist manager's static state starts afresh.
        for (String field : new String[] {"running", "expanding"}) {
            ReflectionHelpers.setStaticField(Audio109729_PlaylistManager.class, field, 0);
        }
        Audio109729_PlaylistManager.setPlaylist(null);
        ReflectionHelpers.setStaticField(Audio109729_PlaylistManager.class, "shown", null);
        services.clear();
        bindIntents.clear();
        pages.clear();
        // The feed, its episode and the stream statistics. The stats fields are current 12, online
        // 1, peak 40, max 500, unique 9, bitrate 128 and title Morning Hymn.
        page(FEED_URL, "application/rss+xml", FEED);
        page("http://podcast.example.com/ep1.mp3", "audio/mpeg", "ID3x");
        page("http://stream.example.com:8000/7.html", "text/html",
                "<html><body>12,1,40,500,9,128,Morning Hymn</body></html>");
        serve();
        // Every source lasts TRACK_MS, and a preparation delay of 0 makes prepare finish at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The intent must equal the one the app binds with, action included, or the bind gets no
        // binder.
        bind(new Intent("gospel.dutacristian.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    static void page(String url, String contentType, String body) {
        pages.put(url, new String[] {contentType, body});
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Created on first use, which may be a bind before any start.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    private static void bind(Intent intent, Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Runs the started-service intents and the main looper until neither has work left. */
    @SuppressWarnings("unchecked")
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // filterEquals compares action, data, type, component and categories, not extras.
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each start lets posted work queue further starts, which the loop then
            // picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, giving background tasks up to ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Settles before each check. The sleep gives AsyncTask threads real time, which idling the
        // looper does not.
        for (settle(); !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The options menu that setup() created (the window's own; ABS fills it). */
    static Menu menu(Activity activity) {
        // false asks for the existing panel state without creating one.
        Object state = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(state, "menu");
    }

    /** Picks an item of the options menu (submenus included), as a tap on it does. */
    static boolean clickMenu(Activity activity, int id) {
        // Goes through the activity so ActionBarSherlock's dispatch runs as for a tap.
        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(id));
    }

    private static void serve() {
        // One server per JVM, reused by every test; port 0 takes any free port.
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            server.createContext("/", exchange -> {
                // Through a proxy, the request line holds the absolute URL, so pages are keyed by
                // full URL.
                String[] page = pages.get(exchange.getRequestURI().toString());
                byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.UTF_8);
                if (page != null) {
                    exchange.getResponseHeaders().set("Content-Type", page[0]);
                }
                // Unknown URLs get 404. A length of -1 means no body, as needed for an empty one.
                exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        // HttpURLConnection sends plain http requests to this proxy, so the example.com hosts
        // never need to resolve. https is not covered.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
