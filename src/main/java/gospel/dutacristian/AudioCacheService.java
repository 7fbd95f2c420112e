/*
 * Keeps a map of downloaded audio files keyed by source URI and drives three helper services
 * around it: FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Commands arrive through onStartCommand or the public methods,
 * and each job is started with startService. The helpers' broadcasts come back to the three nested
 * receivers, which update the map and announce the outcome again with this service's own
 * broadcasts. The receivers read and write the service's fields directly: savingFileName and
 * loadingFileName hold the job in flight, and pendingLoadFileName holds a load until the save of
 * the current map ends. ContextTask queries and setters are passed to the map, and once onDestroy
 * has cleared it they fall back to empty or neutral values.
 */
package gospel.dutacristian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serviciu pentru salvarea, incarcarea, descarcarea si stergerea fisierelor audio din cache.
 * Comenzile sunt primite prin <code>startService(Intent intent)</code>, iar rezultatele sunt
 * anuntate prin broadcasturi.
 */
public class AudioCacheService extends Service implements ContextTask {
    /**
     * Actiunile suportate de acest serviciu.
     */
    public static final String ACTION_START             = "gospel.dutacristian.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD          = "gospel.dutacristian.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE            = "gospel.dutacristian.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE        = "gospel.dutacristian.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE        = "gospel.dutacristian.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM          = "gospel.dutacristian.AudioCache.action.SET_ITEM";
    /**
     * Actiunile suportate de broadcast ale acestui serviciu.
     */
    public static final String BROADCAST_LOADED            = "gospel.dutacristian.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED             = "gospel.dutacristian.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED         = "gospel.dutacristian.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR             = "gospel.dutacristian.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE     = "gospel.dutacristian.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE  = "gospel.dutacristian.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED        = "gospel.dutacristian.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING       = "gospel.dutacristian.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED           = "gospel.dutacristian.AudioCache.broadcast.DELETED";
    /**
     * Parametrii extra folositi in intenturi si broadcasturi.
     */
    public static final String EXTRA_FILE                  = "gospel.dutacristian.extra.FILE";
    public static final String EXTRA_FROM_URI              = "gospel.dutacristian.extra.FROM_URI";
    public static final String EXTRA_TO_PATH               = "gospel.dutacristian.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY              = "gospel.dutacristian.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE         = "gospel.dutacristian.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS                = "gospel.dutacristian.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE           = "gospel.dutacristian.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME              = "gospel.dutacristian.extra.FILENAME";

    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose save is in flight. saveCache drops a second request for the
     * same name until a saver receiver resets this to an empty string on SAVED, CANCELLED or
     * ERROR.
     */
    String savingFileName;
    /**
     * Name of the cache file whose load is in flight; it guards loadCache the same way
     * savingFileName guards saveCache.
     */
    String loadingFileName;
    boolean saving;
    boolean loading;
    /**
     * Name of the file the current map came from. It is empty until a LOADED broadcast matches
     * loadingFileName, so the first switchTo loads directly without saving anything.
     */
    String loadedFileName = "";
    /**
     * Load held back by switchTo until the save of loadedFileName ends. The saver receiver starts
     * it on any of the three outcomes, so a failed save does not block the switch.
     */
    String pendingLoadFileName = "";
    /**
     * Starts as a fresh map. It is replaced whole by the map a LOADED broadcast carries and set to
     * null by onDestroy, which is why every delegating method checks it first.
     */
    ContextTask cache = new AudioCacheMap();
    CacheEventListener listener;

    /* Helpers */

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the flags overload exists, and RECEIVER_NOT_EXPORTED stops other apps
        // from delivering broadcasts to these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver for the current map. Null or empty names, a null map, or a save
     * already running under the same name are ignored without any broadcast.
     */
    private void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                (cache != null) && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map travels as a parcelable extra, so cache must actually be an AudioCacheMap
            // here or the cast throws.
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            // The name is recorded before startService so that a repeated request for the same
            // file is stopped by the guard above while this save runs.
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file, with the same guards as saveCache. The map
     * itself is only swapped when the LOADED broadcast arrives.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                (cache != null) && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            // A direct load of the queued file satisfies the queue. Clearing it means a save that
            // finishes later does not start the same load a second time.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Incarca fisierul de cache dat. Daca un alt cache este deja incarcat, acesta este salvat
     * mai intai, iar incarcarea are loc dupa terminarea salvarii.
     *
     * @param filename numele fisierului de cache care trebuie incarcat
     */
    public final void switchTo(String filename) {
        // Example: with "a.dat" loaded, switchTo("b.dat") queues b.dat and saves a.dat. SAVED for
        // a.dat then calls loadCache("b.dat"), and LOADED for b.dat sets loadedFileName to "b.dat"
        // and replaces the map.
        if ((filename != null) && (filename.length() > 0)) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                // The queue is set even if saveCache skips because a save of the same file is
                // already running; the completion of that running save then starts the queued
                // load.
                pendingLoadFileName = filename;
                saveCache(loadedFileName);
            } else {
                // The file is already loaded, so any queued switch is dropped; otherwise a
                // finishing save would load a different file.
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Anunta stergerea unui obiect descarcat.
     *
     * @param fromUri URI-ul sursa al obiectului sters
     * @param path calea fisierului sters
     */
    final void broadcastDeleted(String fromUri, String path) {
        // Each broadcast helper sends an implicit intent tagged CATEGORY_DEFAULT. An IntentFilter
        // matches only when it lists every category in the intent, so receivers of these
        // broadcasts must add that category, as the filters in onCreate do.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    /**
     * Cere anularea descarcarii pentru un URI aflat in curs de descarcare.
     *
     * @param fromUri URI-ul pentru care se incearca sa se anuleze descarcarea
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            // A download that has reached DOWNLOADING is cancelled, and so is one that was asked for
            // again while it ran, which is QUEUED again; the downloader ignores a URI it does not fetch.
            if (status == CacheStatus.DOWNLOADING || status == CacheStatus.QUEUED) {
                // This only asks FileDownloader to stop. The status becomes CANCELLED later, when
                // its CANCELLED broadcast reaches FileDownloaderReceiver.
                Intent intent = new Intent("gospel.dutacristian.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returneaza elementul din cache asociat unui URI.
     *
     * @param fromUri sursa fisierului
     *
     * @return elementul din cache
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // After onDestroy has set cache to null, lookups like this one answer with an empty item,
        // false, an empty string or NONE instead of throwing.
        return (cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }

    /**
     * @return true if an object was found, false otherwise.
     */
    @Override
    public final boolean contains(String fromUri) {
        return (cache != null) ? cache.contains(fromUri) : false;
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheEventListener listener) {
        this.listener = listener;
    }

    /**
     * The status travels as its enum name, for example "DOWNLOADED", under EXTRA_FILE, with the
     * source URI as its value.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * The autoplay flag is the one FileDownloader echoes back, so the caller's choice from
     * download() reaches listeners unchanged.
     */
    final void broadcastDownloaded(String fromUri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is empty, so listeners cannot tell which file failed. It is used for save and
     * load failures and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, filename);
        sendBroadcast(intent);
    }

    /**
     * This variant names the failing URI and carries the downloader's message.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, filename);
        sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Binder interface
     * @return service binder
     */
    @Override public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder(this);
    }

    /**
     * The cache folder, the map and its listener are set up first, and then the receivers are
     * registered once each.
     */
    @Override public void onCreate() {
        // Downloads go to the app's own folder on external storage, which needs no permission: the
        // top of the storage is not writable under scoped storage.
        File external = getExternalFilesDir(null);
        if (external != null) {
            // cacheDirectory is a static field of AudioCacheMap, so the folder is set for the
            // class rather than for this map. If external storage is unavailable and the call
            // returns null, the earlier value stays.
            AudioCacheMap.cacheDirectory = new File(external, "cache").getPath();
        }
        // The map is compared by reference with the static DEFAULT_CACHE, so the listener set next
        // is never attached to that shared instance.
        if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheMapListener(this));

        // download notifications
        if (downloaderReceiver == null) {
            // Listens for the four FileDownloader outcomes that FileDownloaderReceiver handles.
            IntentFilter downloaderFilter = new IntentFilter("gospel.dutacristian.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("gospel.dutacristian.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("gospel.dutacristian.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("gospel.dutacristian.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("gospel.dutacristian.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("gospel.dutacristian.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("gospel.dutacristian.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // A fresh registration starts with no save recorded, so saveCache's guard accepts
                // any name.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("gospel.dutacristian.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("gospel.dutacristian.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("gospel.dutacristian.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * The receivers are removed first, then the map is saved, and only then is it dropped.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared here, so the saveCache call below is not blocked by a save
            // that was still in flight.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This runs while cache is still set, because saveCache checks it and puts it into the
        // intent. With the saver receiver gone, this save's result broadcast is not handled here,
        // and an empty loadedFileName means nothing is saved.
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaching the listener stops map changes from reaching this service after it is
            // destroyed.
            cache.setListener((CacheEventListener) null);
        }
        cache = null;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again to a
     * service that is still running.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Proceseaza actiunile primite. Rezultatele sunt anuntate doar prin broadcasturi.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one method. ACTION_START and ACTION_SET_ITEM do nothing beyond
        // keeping the service started, and unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // serviciul este doar pornit
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // A missing or empty name falls back to the app's default cache file; LOAD_CACHE
                // uses the same default.
                filename = "gospel.dutacristian_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "gospel.dutacristian_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // actiune ignorata
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // The caller's overwrite flag only decides whether the cache check in download() is
            // skipped.
            boolean overwrite = intent.getBooleanExtra("gospel.dutacristian.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            download(uri, overwrite, autoplay);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Porneste descarcarea unui fisier prin FileDownloader. Daca fisierul exista deja in cache
     * si nu se cere suprascrierea, se anunta acest lucru printr-un broadcast.
     *
     * @param fromUri URL-ul de descarcat
     * @param overwrite daca fisierul existent in cache trebuie ignorat
     * @param autoplay daca redarea porneste automat dupa descarcare
     *
     * @return true daca fisierul este deja in cache sau descarcarea a fost pornita, false altfel
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Null or empty URIs and a missing map return false with no broadcast.
        if (cache != null && (fromUri != null && fromUri.length() > 0)) {
            // An entry counts as cached only if its file still exists. A listed entry whose file
            // has gone falls through and is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                String cachedPath = cache.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    // READY is set before the broadcast, so listeners that query the status on
                    // receipt already see it.
                    cache.setStatus(fromUri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cachedPath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Offline, the method returns false and leaves the status as it was.
            if (NetworkUtils.isConnected(this)) {
                // QUEUED holds until FileDownloader reports DOWNLOADING; cancelDownload accepts
                // either state.
                cache.setStatus(fromUri, CacheStatus.QUEUED);

                File cacheDirectory = new File(cache.getCacheDirectory());
                // Creates the cache folder and any missing parents before the downloader writes
                // into it.
                cacheDirectory.mkdirs();
                // A new path is generated and stored on every download, replacing any path kept
                // for this URI.
                String path = cache.generatePath(fromUri);
                cache.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra("gospel.dutacristian.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader always gets OVERWRITE false, whatever the caller asked for.
                intent.putExtra("gospel.dutacristian.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                // The accept header and the text/html exclusion are passed as extras for
                // FileDownloader to apply.
                intent.putStringArrayListExtra("gospel.dutacristian.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sterge asincron fisierul descarcat pentru un URI. Rezultatele sunt furnizate
     * inapoi prin broadcasturi.
     *
     * @param fromUri locatia sursa descarcata care ar trebui sa fie stearsa
     *
     * @return true daca elementul este in cache si cererea a fost procesata, false altfel
     */
    public final boolean deleteItem(String fromUri) {
        // Deletion needs a valid URI, a live network connection and a cached entry; otherwise it
        // returns false.
        if (cache != null && (fromUri != null && fromUri.length() > 0) && NetworkUtils.isConnected(this) &&
            cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The file is removed on a background task, and DeleteCallback receives the
                    // URI and path to handle the outcome.
                    new FileDeleteTask(new DeleteCallback(this, fromUri, path)).execute(new String[]{path});
                } else {
                    // When the file is already gone, the entry is marked incomplete and READY at
                    // once, and no DELETED broadcast is sent.
                    cache.setComplete(fromUri, false);
                    cache.setStatus(fromUri, CacheStatus.READY);
                }
            }
            // True is returned for any cached entry, even when its stored path is empty and
            // nothing was done.
            return true;
        }
        return false;
    }

    @Override
    public final String getPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return (cache != null) ? cache.generatePath(fromUri) : "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            // Setters like this one do nothing once onDestroy has cleared the map.
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setComplete(String fromUri, boolean complete) {
        if (cache != null) {
            cache.setComplete(fromUri, complete);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    /**
     * Pastreaza pozitia de reluare a unui obiect; ecranul principal o readuce la 0 la "restart".
     */
    @Override
    public final void setPosition(String fromUri, int positionMs) {
        if (cache != null) {
            cache.setPosition(fromUri, positionMs);
        }
    }

    /**
     * Turns FileDownloader broadcasts into map status changes and this service's own broadcasts.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("gospel.dutacristian.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
                // Broadcasts for URIs the map does not list are ignored, for example downloads
                // started under a map that a later load replaced.
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("gospel.dutacristian.extra.TO_PATH");
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    this.service.broadcastDownloading(fromUri, toPath);
                }
            }

            // This is a separate if, not an else-if, but the four actions are distinct, so at most
            // one branch runs per broadcast.
            if ("gospel.dutacristian.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("gospel.dutacristian.extra.TO_PATH");
                    // The entry is marked complete before its status becomes DOWNLOADED, so a
                    // status listener already sees it as complete.
                    this.service.cache.setComplete(fromUri, true);
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("gospel.dutacristian.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("gospel.dutacristian.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                    // A cancelled download only changes the status; no CANCELLED broadcast is sent
                    // here, because that broadcast carries cache file names.
                    this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("gospel.dutacristian.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                    this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("gospel.dutacristian.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the URI; without one the
                    // generic, nameless error is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        this.service.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends the save recorded in savingFileName and then starts any load queued by switchTo.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("gospel.dutacristian.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
                // Only a broadcast for the save in flight counts; results for other names are
                // ignored, and they leave savingFileName set.
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastSaved(filename);
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    // The queued load starts even after a cancelled or failed save, so switchTo
                    // always proceeds.
                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            } else if ("gospel.dutacristian.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastCancelled(filename);
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            } else if ("gospel.dutacristian.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastError();
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes the load recorded in loadingFileName; only LOADED changes which map the service
     * uses.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("gospel.dutacristian.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    this.service.loadedFileName = filename;
                    // The map is replaced whole with the one carried in the broadcast; the map in
                    // use before is simply dropped.
                    this.service.cache = (AudioCacheMap)intent.getParcelableExtra("gospel.dutacristian.extra.AUDIO_CACHE");
                    if (filename.equals(this.service.pendingLoadFileName)) {
                        this.service.pendingLoadFileName = "";
                    }

                    // The new map gets its own listener, because a map that arrives through a
                    // parcel carries none from the old one.
                    this.service.cache.setListener(new LoadedCacheListener(this));
                    this.service.broadcastLoaded(filename);
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }

            } else if ("gospel.dutacristian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    // After a cancel or error, loadedFileName and the previous map stay in use, so
                    // a failed switch leaves the old map active.
                    this.service.broadcastCancelled(filename);
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }

            } else {
                if ("gospel.dutacristian.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
                    // Errors for any other file, or with no name, are ignored.
                    if (filename == null || !filename.equals(this.service.loadingFileName)) {
                        return;
                    }

                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }

            }
        }
    }
}
