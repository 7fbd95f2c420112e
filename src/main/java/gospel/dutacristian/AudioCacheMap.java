package gospel.dutacristian;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by source URI. It travels in intents to the saver and back from the loader,
 * and is stored as JSON, since a marshalled Parcel is not stable across releases.
 */
public final class AudioCacheMap implements ContextTask, Parcelable {
    /** Shared empty instance; the service replaces it before attaching a listener. */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    /**
     * Insertion order is kept, so saving and parcelling write entries in the order they were first
     * changed.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheEventListener listener;

    public AudioCacheMap() {
    }

    /** The entry for the URI, created on first change. */
    private CacheItem item(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            this.items.put(fromUri, item);
        }
        return item;
    }

    private void statusChanged(String fromUri, CacheStatus status) {
        if (this.listener != null) {
            this.listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // An unknown URI gets an empty item and is not added, so contains stays false for it.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    /** No Context is at hand here, so the service hands over the app's own folder when it starts. */
    static String cacheDirectory = Environment.getExternalStorageDirectory() + "/gospel.dutacristian/cache";

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(CacheEventListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPath(String fromUri) {
        return getCacheItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // "." and ".." name the cache directory and its parent, not a file in it.
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            // The hash of the whole URI in hex, so the same URI always gets the same name.
            name = Integer.toHexString(fromUri.hashCode());
        }
        // Only characters that are safe in a file name on any file system are kept.
        String path = getCacheDirectory() + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Another URI with the same last segment (another host or query) keeps its own file.
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && path.equals(entry.getValue().path)) {
                return getCacheDirectory() + "/" + Integer.toHexString(fromUri.hashCode()) + "_" + new File(path).getName();
            }
        }
        return path;
    }

    @Override
    public boolean isCached(String fromUri) {
        return getCacheItem(fromUri).complete;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Only status changes reach the listener; progress, path and position changes do not.
        item(fromUri).progress = progress;
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        item(fromUri).status = status;
        statusChanged(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setComplete(String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheStatus status) {
        // Progress is set first, so the listener already sees the new progress.
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getCacheItem(fromUri).status;
    }

    @Override
    public void setPosition(String fromUri, int positionMs) {
        item(fromUri).position = positionMs;
    }

    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : this.items.values()) {
            array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
                    .put("status", item.status.name()).put("progress", item.progress)
                    .put("complete", item.complete).put("position", item.position));
        }
        return array;
    }

    /**
     * A missing key or an unknown status name throws. A repeated URI overwrites the fields of the
     * same entry.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("uri"));
            item.path = object.getString("path");
            item.status = CacheStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.complete = object.getBoolean("complete");
            item.position = object.getInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The listener is not written: it belongs to the receiving side. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel must read these fields in this exact order, after the count.
        out.writeInt(this.items.size());
        for (CacheItem item : this.items.values()) {
            out.writeString(item.uri);
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.complete ? 1 : 0);
            out.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.complete = in.readInt() != 0;
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
