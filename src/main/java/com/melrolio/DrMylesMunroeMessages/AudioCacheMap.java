/*
 * Keeps the in-memory record of cached audio files and persists it as a tab-separated text file.
 * Every setter goes through obtain, which creates missing items and calls trim, so any write can
 * evict another item and delete its file on external storage. The status setters then notify the
 * status listener outside the lock. write and read round-trip the map, and merge folds a loaded
 * map into this one. The listeners are volatile so another thread can swap them while workers use
 * the map.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.net.Uri;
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
 * Maps each original filename (the audio's URL) to its CacheItem. Above capacity, the least
 * recently used item that is not kept, lowest priority first, is dropped and its file deleted.
 * The saver and updater read maps on worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String origFilename, String fileToDelete, boolean deleted);
    }

    /**
     * A shared placeholder map. It is never changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each file that trim tries to remove, with whether File.delete succeeded; when null,
     * nothing is reported.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCache.StatusListener statusListener;
    /**
     * Maximum item count. Kept items can hold the map above it, because trim stops when nothing is
     * left that it may drop.
     */
    private final int capacity;
    // In access order, so the least recently used item comes first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the key's item, creating it if missing. A new item may push another one out.
     */
    private CacheItem obtain(String origFilename) {
        CacheItem item = items.get(origFilename);

        if (item == null) {
            item = new CacheItem();
            // The put counts as an access, so the new item becomes the most recently used.
            items.put(origFilename, item);
            // The new item is passed so that it can never be the one evicted to make room for
            // itself.
            trim(item);
        }

        return item;
    }

    /**
     * Drops items until the map is within capacity. Kept items and the one given stay.
     */
    private void trim(CacheItem newItem) {
        while (items.size() > capacity) {
            String oldest = null;
            int lowestPriority = Integer.MAX_VALUE;

            // Iteration runs in access order without reordering, and the comparison is strict, so
            // among equal lowest priorities the least recently used is chosen. Example: priorities
            // 2, 0, 0 in that order drop the second item.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                if ( (item != newItem) && !item.keep && (item.priority < lowestPriority) ) {
                    oldest = entry.getKey();
                    lowestPriority = item.priority;
                }
            }

            if (oldest == null) {
                // Everything left is kept or protected, so the map stays over capacity instead of
                // looping forever.
                break;
            }

            CacheItem dropped = items.remove(oldest);
            File file = new File(getDirectory(), dropped.fileName);

            // An item with no file name is dropped without touching the disk, and the listener
            // hears only of files that existed.
            if ( (dropped.fileName.length() > 0) && file.exists() ) {
                boolean deleted = file.delete();

                if (deleteListener != null) {
                    deleteListener.onFileDeleted(oldest, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    private void reportStatus(String origFilename, CacheItem.Status status) {
        // Read once into a local, so a concurrent change to the volatile field cannot null it
        // between the check and the call.
        AudioCache.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(origFilename, status);
        }
    }

    void setStatus(String origFilename, CacheItem.Status status) {
        synchronized (this) {
            obtain(origFilename).status = status;
        }
        // Called after the lock is released, so the listener runs without holding this map's lock.
        reportStatus(origFilename, status);
    }

    /**
     * Also records the item's index in the caller's list.
     */
    void setStatusAt(String origFilename, int index, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(origFilename);
            item.status = status;
            item.index = index;
        }
        reportStatus(origFilename, status);
    }

    synchronized void setPriority(String origFilename, int priority) {
        obtain(origFilename).priority = priority;
    }

    synchronized void setKeep(String origFilename, boolean keep) {
        obtain(origFilename).keep = keep;
    }

    synchronized void setFileName(String origFilename, String fileName) {
        obtain(origFilename).fileName = fileName;
    }

    /**
     * Returns the shared empty item for a key that is not in the map.
     */
    synchronized CacheItem getItem(String origFilename) {
        CacheItem item = items.get(origFilename);
        // For a known key this is the live item itself, not a copy. The get also marks the key as
        // recently used, which protects it from the next trim.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean contains(String origFilename) {
        return items.containsKey(origFilename);
    }

    synchronized boolean isCached(String origFilename) {
        // True exactly when the item records a file name; the file on disk is not checked.
        return (getFileName(origFilename).length() > 0);
    }

    synchronized String getFileName(String origFilename) {
        CacheItem item = items.get(origFilename);
        return (item != null) ? item.fileName : "";
    }

    synchronized String getFilePath(String origFilename) {
        String fileName = getFileName(origFilename);
        // Example: file name talk.mp3 gives the audio directory plus /talk.mp3, and an unknown or
        // uncached key gives an empty path.
        return (fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
    }

    /**
     * The app's audio folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.melrolio.DrMylesMunroeMessages/audio").getAbsolutePath();
    }

    /**
     * A name from the URL's last segment, keeping its extension, that no file in the directory
     * and no other item of the map uses. Example: a second "talk.mp3" becomes "talk-1.mp3".
     */
    synchronized String createFileName(String origFilename) {
        String name = Uri.parse(origFilename).getLastPathSegment();

        // When the URL has no path segment, the name audio is used instead.
        if ( (name == null) || (name.length() == 0) ) {
            name = "audio";
        }

        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so my talk.mp3 becomes my_talk.mp3.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // A dot at position 0 does not start an extension: .mp3 stays whole with no extension,
        // while a.b.mp3 splits into a.b and .mp3.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        // The key's own item is passed as owner, so its current name does not block itself, though
        // a file of that name on disk still does. Numbers start at 1 and grow until free: with
        // talk.mp3 and talk-1.mp3 taken, the result is talk-2.mp3.
        for (int number = 1; isUsed(name, items.get(origFilename)); ++number) {
            name = base + "-" + number + extension;
        }

        return name;
    }

    private boolean isUsed(String fileName, CacheItem owner) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }

        for (CacheItem item : items.values()) {
            if ( (item != owner) && item.fileName.equals(fileName) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * The other map's items join this one. For a key in both, the other map's item wins unless
     * only this map's item records a file.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;

        // The snapshot is taken under the other map's lock, which is released before this map's
        // lock is taken. Two maps are therefore never locked at once, and opposite merges cannot
        // deadlock. The snapshot holds the same CacheItem objects, not copies.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());

                // Example: if this map's item records a.mp3 and the other's records no file, this
                // one stays; if both record files, the other's replaces it.
                if ( (item == null) || (item.fileName.length() == 0) || (entry.getValue().fileName.length() > 0) ) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // No item is protected, so merged and old items alike may be evicted, and their files
            // deleted, to return within capacity.
            trim(null);
        }
    }

    /**
     * One line an item: key, file name, status, keep and priority, separated by tabs.
     */
    synchronized void write(File file) throws IOException {
        // Overwrites the file. Items are written in access order, so a later read restores the
        // same least-recently-used order.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The status goes out as its enum name, which read turns back with valueOf.
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t" + item.keep + "\t" + item.priority + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the items of a file that write() made.
     */
    void read(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so the count is exact and any line
                // without exactly four tabs is rejected.
                String[] fields = line.split("\t", -1);

                if (fields.length != 5) {
                    throw new IOException("Not a cache map line: " + line);
                }

                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                // valueOf and parseInt throw IllegalArgumentException subclasses on bad text.
                // These are caught below and rethrown as IOException, while the items of earlier
                // lines stay in the map.
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.keep = Boolean.parseBoolean(fields[3]);
                item.priority = Integer.parseInt(fields[4]);

                synchronized (this) {
                    items.put(fields[0], item);
                    // Each line's item is protected while trimming. With a file longer than
                    // capacity and equal priorities, items from the earliest lines are evicted
                    // first and their files deleted.
                    trim(item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache map: " + file, e);
        } finally {
            reader.close();
        }
    }
}
