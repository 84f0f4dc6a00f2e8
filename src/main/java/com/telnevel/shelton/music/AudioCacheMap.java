/*
 * Holds the cache records in a LinkedHashMap in insertion order. Every read and write goes through
 * synchronized methods, and item() creates a blank record on first write. When an insert pushes
 * the size past capacity, removeEldestEntry drops the first-inserted record and deletes its file.
 * save and load keep a tab-separated text format in step, and mergeFrom copies another map's
 * records in.
 */
package com.telnevel.shelton.music;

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
 * The cache records, keyed by URI, at most capacity of them: past that the oldest record goes
 * and its file is deleted, which deleteListener hears of. Every status change is reported to
 * statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String filename, boolean success);
    }

    /**
     * With capacity 0, any record written to this map is evicted by the same put that adds it.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // For example, with capacity 2, putting A, B, then C evicts A. Replacing an existing key
        // keeps its place, because the map is in insertion order.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The map is checked after each insertion, so it never exceeds capacity by more
                // than the one entry removed here.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // The result counts as success when there was no path, when the file is already
                // gone, or when the delete worked; only a failed delete reports false.
                boolean success = item.path.length() == 0 || !new File(item.path).exists()
                        || new File(item.path).delete();
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), item.filename, success);
                }
                return true;
            }
        };
    }

    /** The folder on external storage that cached files go to. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing URI gives the one shared empty record, with an empty path and name, state NONE
        // and downloaded false, so callers need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return getItem(key).filename;
    }

    /**
     * Each setter goes through this, so writing to an unknown URI inserts a new record, which may
     * evict the oldest.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.CacheState state) {
        setItemProgress(key, progress);
        setItemStatus(key, state);
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        // The listener is read once into a local and called outside the lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setItemFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setItemPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        item.filename = new File(path).getName();
    }

    /** A new path in the cache folder, named after the URI's last segment. */
    public String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /** Copies the other map's records into this one, replacing those with the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, then the copy is merged under this lock.
        // Both locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** One record a line: URI, file name, path, state, progress and downloaded flag, tab-separated. */
    public synchronized void save(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The state is written as the enum constant's name, which load turns back with
                // valueOf.
                out.write(entry.getKey() + "\t" + item.filename + "\t" + item.path + "\t" + item.state
                        + "\t" + item.progress + "\t" + item.downloaded + "\n");
            }
        }
    }

    /** Reads records that save wrote; a malformed line is an IOException. */
    public synchronized void load(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so a record with an empty path still
                // splits into six fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) {
                    throw new IOException("Bad cache record: " + line);
                }
                CacheItem item = new CacheItem();
                item.filename = fields[1];
                item.path = fields[2];
                try {
                    item.state = CacheItem.CacheState.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache record: " + line, e);
                }
                // Any text other than "true", in any case, reads as false.
                item.downloaded = Boolean.parseBoolean(fields[5]);
                // Records are added into the existing map rather than replacing it, so a load can
                // evict older entries past capacity.
                items.put(fields[0], item);
            }
        }
    }
}
