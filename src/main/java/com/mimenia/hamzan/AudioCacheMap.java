/*
 * Keeps the entries in a LinkedHashMap in insertion order, so the URI added first is the first
 * evicted once the size passes the capacity. Putting an existing URI again does not move it. Every
 * setter creates a missing entry through obtain, and that is how new items enter and how eviction
 * starts. Access to items is synchronized on the map itself, while the status listener and delete
 * callback run from the calling thread. save and load turn the map into a tab-separated text file
 * and back.
 */
package com.mimenia.hamzan;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per from-URI, at most capacity of them. When a new item goes
 * past the capacity, the eldest one leaves and its file is deleted, reported to deleteCallback.
 * <p />
 * Its file holds the folder on the first line, then one line per item: key, path, size, status
 * and cached flag, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With capacity 0 every put evicts the item it just added, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both are volatile and copied into a local before use, so another thread may set or clear
     * them at any time without a null check going stale.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    /**
     * Starts as the shared public Music folder; load replaces it with the folder named on the
     * file's first line.
     */
    private String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // LinkedHashMap calls removeEldestEntry after every put, and returning true drops the
        // eldest entry. Example: with capacity 2 holding a and b, adding c makes the size 3, so a
        // is removed and its file deleted.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // An item that never got a path has nothing on disk, so it leaves without a delete
                // or a callback.
                String path = eldest.getValue().path;
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as success. The entry is removed even
                    // when delete fails.
                    boolean success = !file.exists() || file.delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Because the setters create missing entries here, setting anything on an unknown URI adds it,
     * and each add can evict the eldest item.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // Only the map update is locked, so the listener is called after the lock is released.
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            // Setting the same status again changes nothing and does not notify the listener.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // Running the listener outside the lock lets it call back into this map. It may find later
        // changes already applied.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    /**
     * The two steps take the lock separately, so another thread can see the new size with the old
     * status in between.
     */
    public void setSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    /**
     * A path in the folder named after the URI's last segment that no file and no item has yet.
     */
    public synchronized String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Any character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, and a missing last segment becomes audio. Example: a last segment of my
        // song.mp3 gives my_song.mp3.
        name = (name == null || name.isEmpty() ? "audio" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(directory, name);
        // Tries name, then 1_name, 2_name and so on until a path is free on disk and in the index.
        // Example: with track.mp3 and 1_track.mp3 taken it returns 2_track.mp3. The path is not
        // reserved, so it stays free only until something uses it.
        for (int n = 1; file.exists() || getKey(file.getAbsolutePath()).length() > 0; n++) {
            file = new File(directory, n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    public synchronized String getDirectory() {
        return directory;
    }

    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A missing URI gives "", the same as an item that has no path yet.
        return item == null ? "" : item.path;
    }

    /**
     * The from-URI of the item stored at path, or "" when none is.
     */
    public synchronized String getKey(String path) {
        // A linear scan over all items. Where several items share a path, the first in insertion
        // order wins.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A missing URI gives a fresh item with an empty key instead of null. Changes to that item
        // never reach the map.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    /**
     * Takes in every item of other; where both hold a URI, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> taken;
        // other's items are copied under other's lock and inserted under this lock, so the two
        // locks are never held together and two maps merging each other cannot deadlock.
        synchronized (other) {
            taken = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : taken) {
                // The same CacheItem objects go in, not copies, so both maps share them
                // afterwards. Each put can evict this map's eldest item and delete its file.
                items.put(item.key, item);
            }
        }
    }

    synchronized void save(File file) throws IOException {
        // FileWriter replaces the whole file.
        try (Writer out = new FileWriter(file)) {
            // The folder comes first because load reads the first line as the folder.
            out.write(directory + "\n");
            for (CacheItem item : items.values()) {
                // Keys and paths must not hold a tab or a newline, since load expects exactly five
                // fields on each line.
                out.write(item.key + "\t" + item.path + "\t" + item.size + "\t" + item.status.name()
                        + "\t" + item.cached + "\n");
            }
        }
    }

    /**
     * Adds the file's items, replacing those with the same URI, and takes the file's folder.
     */
    synchronized void load(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("Empty cache file " + file);
            }
            directory = line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty strings, so the field count does not change
                // when the last fields are empty.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                item.path = fields[1];
                // valueOf and parseInt throw IllegalArgumentException on bad text
                // (NumberFormatException is one), which the catch below rethrows as IOException.
                // parseBoolean reads anything except true as false.
                item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                item.size = Integer.parseInt(fields[2]);
                item.cached = Boolean.parseBoolean(fields[4]);
                // When the file has more lines than the capacity, each put can evict an earlier
                // item and delete its file. Items read before a bad line stay in the map.
                items.put(item.key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
    }
}
