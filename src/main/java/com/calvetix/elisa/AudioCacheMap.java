package com.calvetix.elisa;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a {@link CacheItem} per track URL and the folder that holds the downloaded
 * files. It travels between {@link AudioCacheService}, {@link AudioCacheLoader} and
 * {@link AudioCacheSaver} as a Parcelable extra; on disk it is kept as JSON.
 * <p>
 * The methods are synchronized because the screens' cache tasks read and update the map from a
 * background thread while the service updates it on the main thread.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    /** A map that holds nothing; the service replaces it with a fresh map (compared by identity). */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // the cache folder inside the app's files folder
    private static final String DIRECTORY_NAME = "audio_cache";

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private String cacheDirectory = "";
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The cache folder in the app's own storage; no storage permission is needed for it. */
    public static String directoryIn(Context context) {
        return new File(context.getFilesDir(), DIRECTORY_NAME).getPath();
    }

    /** Sets the folder for downloaded files; see {@link #directoryIn(Context)}. */
    public synchronized void setCacheDirectory(String directory) {
        this.cacheDirectory = directory;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized boolean containsItem(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public synchronized boolean hasCachedFile(String filename) {
        CacheItem item = items.get(filename);
        return item != null && item.complete && item.path.length() > 0;
    }

    @Override
    public synchronized CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public synchronized void setProgress(String filename, int progress) {
        itemFor(filename).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String filename, int progress, CacheItem.Status status) {
        setProgress(filename, progress);
        setStatus(filename, status);
    }

    @Override
    public synchronized void setStatus(String filename, CacheItem.Status status) {
        CacheItem item = itemFor(filename);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    }

    @Override
    public synchronized String getPath(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized void setPath(String filename, String path) {
        itemFor(filename).path = path;
    }

    @Override
    public String getExtension(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    /** A name derived from the URL alone (a name-based UUID), so a URL always gets the same file. */
    @Override
    public String generateFileName(String url) {
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = getExtension(url);
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public synchronized void setComplete(String filename, boolean complete) {
        itemFor(filename).complete = complete;
    }

    // The setters create the entry: the service marks a new URL QUEUED before it downloads it.
    private CacheItem itemFor(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    /** The entries as JSON text for the cache file; the folder is not stored (the loader sets it). */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("url", entry.getKey());
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            object.put("path", item.path);
            object.put("complete", item.complete);
            array.put(object);
        }
        return array.toString();
    }

    /** Reads what {@link #toJson()} wrote. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            // A download still running when the cache was saved never reported its end to this
            // cache: queue it again, so the screens restart it (the downloader keeps a finished file).
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.progress = object.getInt("progress");
            item.path = object.getString("path");
            item.complete = object.getBoolean("complete");
            map.items.put(object.getString("url"), item);
        }
        return map;
    }

    private AudioCacheMap(Parcel in) {
        cacheDirectory = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readString();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readString());
            item.progress = in.readInt();
            item.path = in.readString();
            item.complete = in.readInt() != 0;
            items.put(url, item);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The listener is not written: the service sets its own on the map it receives.
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.path);
            out.writeInt(item.complete ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
