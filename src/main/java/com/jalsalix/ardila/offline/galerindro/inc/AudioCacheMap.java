package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Thread-safe map of URL to CacheItem for one cache file, kept in private storage as JSON. */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheProvider.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    // Guarded by this map's monitor
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** Copies the other map's records into this one; they replace records of the same URL. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.marked;
    }

    public synchronized void setCached(String url, boolean cached) {
        obtain(url).marked = cached;
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            obtain(url).status = status;
        }
        AudioCacheProvider.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /** Sets the stored play progress of a tracked URL; an untracked URL has none to set. */
    public synchronized void setProgress(String url, int progress) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** A copy of the URL's record, or an empty record when it is not tracked. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The file of a tracked URL, else the file of that name, in the cache directory. */
    public synchronized String getCachePath(String name) {
        CacheItem item = items.get(name);
        if (item != null && item.filename.length() > 0) {
            return getDirectory() + "/" + item.filename;
        }
        return getDirectory() + "/" + name;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Audio535068/cache").getAbsolutePath();
    }

    /**
     * A file name for the URL taken from the last segment of its path ("a/b/song.mp3" gives
     * "song.mp3"), numbered ("song-1.mp3", ...) when another record or a file in the cache
     * directory already has it.
     */
    public synchronized String getUnusedFilename(String url) {
        String path = url;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isFilenameUsed(url, candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isFilenameUsed(String url, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && filename.equals(entry.getValue().filename)) {
                return true;
            }
        }
        return new File(getDirectory(), filename).exists();
    }

    public synchronized void setFilename(String url, String filename) {
        obtain(url).filename = filename;
    }

    /** Reads a map from the named file in the app's private storage (FileNotFoundException when absent). */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.marked = object.getBoolean("marked");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.filename = object.getString("filename");
                item.progress = object.getInt("progress");
                map.items.put(object.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
        return map;
    }

    /** Writes this map to the named file in the app's private storage, through a temporary file. */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("url", entry.getKey())
                            .put("marked", item.marked)
                            .put("status", item.status.name())
                            .put("filename", item.filename)
                            .put("progress", item.progress));
                }
            }
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
