/*
 * Each URL maps to a CacheItem in a LinkedHashMap kept in access order. Reads and writes through
 * put or getItem move an entry to the most recent end, and overflow evicts from the other end,
 * deleting that entry's downloaded file. Setters create an entry on first use, while getters
 * return CacheItem.empty() for unknown URLs and add nothing. save and load write and read one
 * tab-separated line per entry, and merge copies one map into another.
 */
package com.obtavex.terlengkap.novia;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: a {@link CacheItem} per URL, kept in least recently used order. Past
 * its capacity the least recently used entry is dropped, and the file it downloaded is deleted.
 * Savers, loaders and updaters reach maps from their own threads, so access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told after an evicted entry's file was found and a delete was tried; actuallyDeleted is what
     * File.delete returned.
     */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean actuallyDeleted);
    }

    /**
     * Shared placeholder for a cache that holds nothing yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheProvider.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (true) makes get and put move an entry to the end, and removeEldestEntry
        // runs after each new key is inserted. Example with capacity 2: adding a, b, then c gives
        // size 3, so a is removed and its file deleted.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String url, CacheItem item) {
        File file = new File(getDirectory(), item.key);
        // An empty key would name the directory itself, so such an entry deletes and reports
        // nothing; neither does an entry whose file is already gone.
        if (item.key.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            // The volatile field is read once into a local, so it can't turn null between the
            // check and the call.
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(url, file.getAbsolutePath(), deleted);
            }
        }
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Callers hold this map's lock. Inserting a new URL may evict another entry and delete its
     * file.
     */
    private CacheItem put(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setProgress(String url, int progress) {
        put(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /**
     * Tells statusListener when the status changes.
     */
    public void setStatus(String url, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = put(url);
            old = item.status;
            item.status = status;
        }
        // The listener runs after the lock is released, so it may call back into this map without
        // holding the lock.
        AudioCacheProvider.StatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setKeep(String url, boolean keep) {
        put(url).keep = keep;
    }

    public synchronized void setKey(String url, String key) {
        put(url).key = key;
    }

    /**
     * A file name for the URL: its last path segment, made safe, after a hash of the whole URL.
     */
    public String createKey(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public synchronized String getKey(String url) {
        return getItem(url).key;
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Looking up a present URL counts as a use and moves it to the most recent end; an absent URL
     * gets CacheItem.empty() and nothing is added.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The key's file in the cache directory; empty for a URL with no key.
     */
    public synchronized String getPath(String url) {
        String key = getKey(url);
        return key.length() > 0 ? new File(getDirectory(), key).getAbsolutePath() : "";
    }

    public synchronized boolean isDownloaded(String url) {
        return getItem(url).keep;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * Takes the other map's entries in, over this map's entries for the same URLs.
     */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its lock and then inserted under this one, so
        // no thread holds both locks at once. Inserted entries become the most recent and may
        // evict older ones.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Writes a line per entry, least recently used first: URL, status, progress, keep and key,
     * separated by tabs.
     */
    public synchronized void save(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            // Iterating doesn't reorder an access-ordered map, so the file keeps the eviction
            // order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status + "\t" + item.progress + "\t" + item.keep + "\t" + item.key + "\n");
            }
        }
    }

    /**
     * Adds the entries that {@link #save} wrote; a missing file throws FileNotFoundException.
     */
    public void load(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so an empty key still gives five
                // fields.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                item.keep = Boolean.parseBoolean(fields[3]);
                item.key = fields[4];
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException(file + ": not an audio cache file", e);
        }
    }
}
