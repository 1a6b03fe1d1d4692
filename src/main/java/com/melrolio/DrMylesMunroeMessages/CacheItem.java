/*
 * Holds the mutable per-URL state that an AudioCacheMap stores. Its package-private fields are
 * written by the map under its lock, and clients read them through public getters. Each field
 * starts at its empty value: READY, no file name, not kept, priority 0 and index -1.
 */
package com.melrolio.DrMylesMunroeMessages;

/**
 * One entry of an AudioCacheMap: the local file name of a cached audio file and its state.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * AudioCacheMap.write saves it by enum name, so renaming a constant stops saved maps from
     * reading back.
     */
    Status status = Status.READY;
    /**
     * Name of the file in the cache directory. Empty while nothing is cached.
     */
    String fileName = "";
    /**
     * A kept item is never dropped when the map is full.
     */
    boolean keep;
    /**
     * When the map is full, items of a lower priority are dropped first.
     */
    int priority;
    /**
     * Position of the item in the caller's list, as given to setStatusAt.
     */
    int index = -1;

    /**
     * One shared item for keys that are not in a map. It must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isKeep() {
        return keep;
    }

    public int getIndex() {
        return index;
    }
}
