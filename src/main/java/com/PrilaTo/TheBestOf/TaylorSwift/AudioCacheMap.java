/*
 * In-memory index of the audio cache, keyed by track URL, with JSON persistence. Reads never
 * create entries: getItem falls back to CacheItem.empty(), while every setter goes through item(),
 * which creates a record on first use. write and read round-trip the records as a JSON array of
 * key, filePath, downloaded, status and progress. merge combines two indexes, deletes duplicate
 * downloads and reports each deletion to listener.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's index: a CacheItem for each track URL, with the downloaded files kept in the app's
 * folder of the external storage. Status changes go to statusListener, deletions to listener.
 */
public class AudioCacheMap {
    public interface Listener {
        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    /** A map with no items, standing for "no cache loaded". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Listener listener;
    PendingCacheOp.Listener statusListener;
    /**
     * A ConcurrentHashMap, so write and merge can iterate while entries change, and null keys are
     * rejected.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    public String getDirectory() {
        // The app's external files folder, built from the package name: for package com.a.b this
        // is external storage plus Android/data/com.a.b/files/audio_cache.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    private CacheItem item(String key) {
        // Creates and stores an empty record on first use, so setters for different fields build
        // up one shared record.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Unknown and null keys get the shared empty record, so callers never receive null.
        return item != null ? item : CacheItem.empty();
    }

    /** Downloaded, with a file recorded for it. */
    public boolean isInCache(String key) {
        CacheItem item = getItem(key);
        // A downloaded flag with an empty path still counts as not cached.
        return item.downloaded && item.filePath.length() > 0;
    }

    /** The file of a track; a path given in place of a URL is its own file; "" when none. */
    public String getFilePath(String key) {
        if (key == null) return "";
        if (hasItem(key)) return getItem(key).filePath;
        // An unknown key that is an absolute path, such as "/x/a.mp3", is returned as is; an
        // unknown URL gives "".
        return new File(key).isAbsolute() ? key : "";
    }

    public void setFilePath(String key, String path) {
        item(key).filePath = path != null ? path : "";
    }

    /** A new file in the cache directory, named after the URL's last part. */
    public String createFilePath(String key) {
        // Keeps everything after the last slash and replaces characters other than letters,
        // digits, dot, underscore and hyphen with underscores; a key with no slash is used whole.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps apart URLs with the same last part; a key ending in "/a b.mp3"
        // becomes a file named with that hash, an underscore, then a_b.mp3.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener hears every status change, including one that sets the same status again.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setProgress(String key, int seconds) {
        item(key).progress = seconds;
    }

    /**
     * Takes in the other map's tracks. A track both maps hold keeps this map's record unless only
     * the other has its download; a second download of the same track is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue(), ours = items.get(key);
            // Theirs replaces ours when ours is missing or only theirs is downloaded. For example,
            // if ours is not downloaded and theirs is downloaded at /x/a.mp3, the merged map
            // points at /x/a.mp3.
            if (ours == null || (!ours.downloaded && theirs.downloaded)) {
                items.put(key, theirs);
            } else if (theirs.downloaded && !theirs.filePath.equals(ours.filePath)) {
                File file = new File(theirs.filePath);
                // A file that is already gone counts as deleted, so the listener is told true.
                boolean deleted = !file.exists() || file.delete();
                if (listener != null) listener.onDeleteResult(key, theirs.filePath, deleted);
            }
        }
    }

    void write(File file) throws IOException {
        JSONArray list = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                list.put(new JSONObject().put("key", entry.getKey()).put("filePath", item.filePath)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // JSON errors surface as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(list.toString());
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = new FileInputStream(file)) {
            // Playlist.readAll supplies the file's text; text that is not a JSON array fails with
            // JSONException.
            JSONArray list = new JSONArray(Playlist.readAll(in));
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.filePath = json.optString("filePath");
                item.downloaded = json.optBoolean("downloaded");
                // A missing status reads as NONE; an unknown name makes valueOf throw
                // IllegalArgumentException, which is caught below.
                item.status = CacheItem.Status.valueOf(json.optString("status", CacheItem.Status.NONE.name()));
                item.progress = json.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Any bad record fails the whole read, so a half-filled map is never returned.
            throw new IOException(e);
        }
        return map;
    }
}
