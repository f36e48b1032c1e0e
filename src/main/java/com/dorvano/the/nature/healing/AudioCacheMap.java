/*
 * Keeps cache records (path, downloaded flag, state, value) keyed by track uri in a HashMap
 * guarded by the map's own lock, and saves them as one JSON object keyed by uri. Lookups fall back
 * to an empty record and never return null, while every setter goes through edit, which creates a
 * record on first use. setStatus notifies its listener outside the lock, and merge copies the
 * other map under that map's lock before taking its own, so two map locks are never held together.
 */
package com.dorvano.the.nature.healing;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of the downloaded tracks, by track uri. Thread-safe.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    /**
     * Told of every status change.
     */
    CacheListener.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * @return The record of this key, or the empty record; never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key reads as the empty record, so isDownloaded and getStatus work for unknown
        // keys and only contains tells absence apart.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The caller holds the lock, or owns a map no other thread sees, as read does; the new record
     * is stored, so each setter changes the stored object.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemValue(String key, int value) {
        edit(key).value = value;
    }

    public synchronized void setPath(String key, String path) {
        edit(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        edit(key).downloaded = downloaded;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheListener.StatusListener listener;
        synchronized (this) {
            CacheItem item = edit(key);
            if (item.state == status) {
                return;
            }
            item.state = status;
            listener = statusListener;
        }
        // Setting the current status again returned early above, so listeners hear only real
        // changes, and the listener runs after the lock is released, so it can call back into this
        // map without holding it.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the records of another map; where both hold a key, a downloaded record wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: a key only in other is copied; mine not downloaded and theirs
                // downloaded, theirs is copied; otherwise mine is kept. Fields go into this map's
                // own record, so the two maps share no record objects.
                if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                    CacheItem item = edit(entry.getKey());
                    item.path = theirs.path;
                    item.downloaded = theirs.downloaded;
                    item.state = theirs.state;
                    item.value = theirs.value;
                }
            }
        }
    }

    /**
     * The folder of the downloaded files, on external storage.
     */
    public String getDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dorvano.the.nature.healing/files/audio");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    /**
     * A file path in the cache folder for a track uri, distinct for each uri.
     */
    public String createOutputPath(String uri) {
        // The prefix is the hex of the uri's hashCode, in two's complement when negative: a hash
        // of 255 gives "ff_", a hash of -1 gives "ffffffff_", followed by the file name URLUtil
        // guesses from the uri.
        return new File(getDirectory(),
                Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    /**
     * The full path of a key's file; for anything else, the path itself, resolved in the cache
     * folder when it is relative.
     */
    public String getPath(String keyOrPath) {
        String path;
        synchronized (this) {
            CacheItem item = items.get(keyOrPath);
            // A key with a record yields its stored path, and a null path returns "" below; an
            // unknown argument is itself the path. Example: a stored "a.mp3" becomes the audio
            // folder plus "/a.mp3", while "/x/a.mp3" comes back unchanged.
            path = item != null ? item.path : keyOrPath;
        }
        if (path == null || path.isEmpty()) {
            return "";
        }
        File file = new File(path);
        return file.isAbsolute() ? path : new File(getDirectory(), path).getAbsolutePath();
    }

    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each entry becomes "uri": {"path", "downloaded", "state", "value"}; state is the
                // enum constant's name, which read turns back with valueOf, so renaming a constant
                // makes older files fail to load.
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
                        .put("state", item.state.name()).put("value", item.value));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.edit(key);
                item.path = o.getString("path");
                item.downloaded = o.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.value = o.getInt("value");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or an unknown state name fails the whole load as an
            // IOException; no partly filled map is returned.
            throw new IOException(e);
        }
        return map;
    }
}
