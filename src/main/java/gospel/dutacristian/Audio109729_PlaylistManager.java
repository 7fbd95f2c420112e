package gospel.dutacristian;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, saves and expands the screen's playlist off the main thread. The playlist travels through
 * the static slot: the screen fills it before SAVE and EXPAND and reads it after PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED. Answers are broadcasts with category DEFAULT.
 */
public final class Audio109729_PlaylistManager extends Service {
    /**
     * Actions and broadcasts are these prefixes plus a word, such as LOAD or PLAYLIST_LOADED.
     * Extras use their own prefix, without "Audio109729", so senders must use this exact one.
     */
    private static final String ACTION = "gospel.dutacristian.Audio109729.PlaylistManager.action.";
    private static final String BROADCAST = "gospel.dutacristian.Audio109729.PlaylistManager.broadcast.";
    private static final String EXTRA = "gospel.dutacristian.PlaylistManager.extra.";

    private static Playlist playlist;
    /** The playlist last handed to the screen (loaded, expanded, or the arrays' tracks of a failed expand). */
    private static Playlist shown;
    private static PlaylistStatus status = PlaylistStatus.NONE;
    // Touched on the main thread only: onStartCommand starts the tasks and onPostExecute ends them.
    private static int running;
    private static int expanding;

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist playlist) {
        Audio109729_PlaylistManager.playlist = playlist;
    }

    public static boolean isActive(Context context) {
        return running > 0;
    }

    public static boolean isExpanding(Context context) {
        return expanding > 0;
    }

    /**
     * Counts saves and loads as well as expands.
     */
    public static boolean isBusy(Context context) {
        return isActive(context);
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action other than LOAD, SAVE or EXPAND starts no task.
        String action = intent.getAction();
        if ((ACTION + "LOAD").equals(action)) {
            start(new Task(PlaylistStatus.LOADING, intent, null));
        } else if ((ACTION + "SAVE").equals(action)) {
            // The playlist is taken now, so a later setPlaylist does not change what this task
            // saves or fills.
            start(new Task(PlaylistStatus.SAVING, intent, playlist));
        } else if ((ACTION + "EXPAND").equals(action)) {
            start(new Task(PlaylistStatus.EXPANDING, intent, playlist));
        }
        return START_NOT_STICKY;
    }

    /**
     * The counters rise before the task runs, so isActive is true as soon as the command is
     * handled. The status always shows the kind of the task started last.
     */
    private void start(Task task) {
        running++;
        if (task.kind == PlaylistStatus.EXPANDING) {
            expanding++;
        }
        status = task.kind;
        task.execute();
    }

    private final class Task extends AsyncTask<Void, Void, PlaylistStatus> {
        final PlaylistStatus kind;
        final Intent intent;
        final File file;
        /** The playlist to save, the shell to expand, or the loaded playlist. */
        Playlist target;
        /** The expanded tracks, or the arrays' tracks alone when a feed fails. */
        List<AudioItem> items = new ArrayList<AudioItem>();

        Task(PlaylistStatus kind, Intent intent, Playlist target) {
            this.kind = kind;
            this.intent = intent;
            this.target = target;
            // The FILENAME extra must be present, since File throws on a null name.
            this.file = new File(getFilesDir(), intent.getStringExtra(EXTRA + "FILENAME"));
        }

        @Override
        protected PlaylistStatus doInBackground(Void... none) {
            try {
                if (this.kind == PlaylistStatus.LOADING) {
                    return load();
                }
                if (this.kind == PlaylistStatus.SAVING) {
                    save();
                    return PlaylistStatus.SAVED;
                }
                expand();
                return PlaylistStatus.EXPANDED;
            } catch (Exception e) {
                // An unreadable file (bad JSON, an unknown mode name) is answered like a missing one,
                // so the screen expands the playlist afresh.
                e.printStackTrace();
                // A failed SAVE or EXPAND gives an ERROR_ status, which is sent as an ERROR
                // broadcast.
                return this.kind == PlaylistStatus.LOADING ? PlaylistStatus.NOT_LOADED
                        : this.kind == PlaylistStatus.SAVING ? PlaylistStatus.ERROR_SAVING : PlaylistStatus.ERROR_EXPANDING;
            }
        }

        private PlaylistStatus load() throws IOException, JSONException {
            // With no MAX_AGE_MILLISECS extra the limit is 0, so almost any file counts as too
            // old. With 86400000 (one day), a file written 25 hours ago gives NOT_LOADED.
            long maxAge = this.intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0);
            if (!this.file.exists() || System.currentTimeMillis() - this.file.lastModified() > maxAge) {
                return PlaylistStatus.NOT_LOADED;
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8));
            Playlist loaded = new Playlist(json.getString("name"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // getString throws on any missing key, so one incomplete track makes the whole
                // load NOT_LOADED.
                loaded.add(new AudioItem(o.getString("title"), o.getString("uri"), o.getString("description"), o.getString("type"))
                        .setArtist(o.getString("artist")).setAlbum(o.getString("album")).setYear(o.getString("year")));
            }
            loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
            loaded.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
            // The saved play order comes back, so a reload does not shuffle the tracks again.
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                int[] positions = new int[order.length()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = order.getInt(i);
                }
                loaded.setOrder(positions);
            } else if (loaded.getPlaylistMode() == PlaylistMode.SHUFFLE) {
                loaded.shuffle();
            }
            loaded.setCurrentIndex(json.getInt("currentIndex"));
            // target is set only after a full read, so a failed load leaves the static playlist as
            // it was.
            this.target = loaded;
            return PlaylistStatus.LOADED;
        }

        /**
         * SAVE with no playlist set throws here and is answered as ERROR_SAVING.
         */
        private void save() throws IOException, JSONException {
            JSONArray array = new JSONArray();
            for (int i = 0; i < this.target.size(); i++) {
                AudioItem item = this.target.getItem(i);
                array.put(new JSONObject().put("title", item.getTitle()).put("uri", item.getUri())
                        .put("description", item.getDescription()).put("type", item.getType())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            JSONArray order = new JSONArray();
            for (int position : this.target.getOrder()) {
                order.put(position);
            }
            JSONObject json = new JSONObject().put("name", this.target.getName())
                    .put("currentIndex", this.target.getCurrentIndex())
                    .put("repeatMode", this.target.getRepeatMode().name())
                    .put("playlistMode", this.target.getPlaylistMode().name()).put("items", array)
                    .put("order", order);
            // A plain save keeps the time the tracks were expanded at, which load() takes the age from;
            // only the save that follows an expand starts a new day.
            long expanded = (ACTION + "SAVE").equals(this.intent.getAction()) ? this.file.lastModified() : 0;
            Files.write(this.file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            // lastModified is 0 for a file that did not exist yet, so a first save keeps the time
            // of the write.
            if (expanded != 0) {
                this.file.setLastModified(expanded);
            }
        }

        /** Each podcast feed is replaced by its episodes; one failing feed fails the whole expand. */
        private void expand() throws IOException, XmlPullParserException {
            // The tracks read from the arrays stay in items if a feed fails later, so the shell
            // can still be filled with them.
            this.items = PlaylistBuilder.readItems(getResources(), this.intent.getIntExtra(EXTRA + "FILES_RES_ID", 0),
                    this.intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0), this.intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0),
                    this.intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            for (AudioItem item : this.items) {
                if (item.isPodcast()) {
                    // A feed's episodes take its place, in the order the arrays give.
                    expanded.addAll(fetchEpisodes(item.getUri()));
                } else {
                    expanded.add(item);
                }
            }
            this.items = expanded;
        }

        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            // Connecting and each wait for data give up after 15 seconds, and the expand then
            // fails.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The stream closes before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                MetadataParser parser = new MetadataParser();
                parser.parse(in);
                return parser.episodes;
            } finally {
                connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(PlaylistStatus result) {
            // onPostExecute runs on the main thread, so the counters need no lock.
            running--;
            if (this.kind == PlaylistStatus.EXPANDING) {
                expanding--;
                // The shell is filled here, on the main thread, where the screen reads it.
                for (AudioItem item : this.items) {
                    // EXPAND needs a playlist set beforehand. The shell is filled even after a
                    // failure, with the arrays' tracks, or with nothing if the arrays could not be
                    // read.
                    this.target.add(item);
                }
                // The shuffle comes after all tracks are in, so it covers every one of them.
                if (this.target.getPlaylistMode() == PlaylistMode.SHUFFLE) {
                    this.target.shuffle();
                }
            }
            if (this.kind != PlaylistStatus.SAVING && this.target != null) {
                // A failed expand puts back the list handed out last and drops the filled shell;
                // with none handed out yet, the shell is kept. A failed load has a null target and
                // changes nothing.
                playlist = result == PlaylistStatus.ERROR_EXPANDING && shown != null ? shown : this.target;
                shown = playlist;
            }
            status = result;
            // Statuses whose name starts with "ERROR" go out as ERROR with a STATUS extra; any
            // other status goes out as PLAYLIST_<name>, such as PLAYLIST_NOT_LOADED.
            boolean error = result.name().startsWith("ERROR");
            Intent answer = new Intent(BROADCAST + (error ? "ERROR" : "PLAYLIST_" + result.name()));
            // setPackage keeps the answer inside this app.
            answer.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
            if (error) {
                answer.putExtra(EXTRA + "STATUS", result.name());
            }
            sendBroadcast(answer);
            if (result == PlaylistStatus.ERROR_EXPANDING) {
                // The screen gets back the list it was handed last, or the arrays' tracks when there is none yet.
                sendBroadcast(new Intent(BROADCAST + "PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT)
                        .setPackage(getPackageName()));
            }
            // The save reuses the EXPAND intent, so save() does not restore the old file time and
            // the file gets a fresh one. running rises again before any stop check.
            if (result == PlaylistStatus.EXPANDED && this.intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                start(new Task(PlaylistStatus.SAVING, this.intent, this.target));
            } else if (running == 0) {
                stopSelf();
            }
        }
    }
}
