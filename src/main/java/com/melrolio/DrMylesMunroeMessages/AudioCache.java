/*
 * Declares the operations a bound client may call on the service's current cache map, each keyed
 * by the audio URL, plus a listener for status changes. Clients reach it by binding the service
 * and taking the object LocalBinder hands back, as the test host does.
 */
package com.melrolio.DrMylesMunroeMessages;

/**
 * What a bound client of AudioCacheService sees of the active cache map. Items are keyed by their
 * original filename, the audio's URL.
 */
public interface AudioCache {
    /**
     * Told of every status change on the current cache.
     */
    interface StatusListener {
        void onStatusChanged(String origFilename, CacheItem.Status status);
    }

    boolean requestDownload(String origFilename);

    String getCacheDirectory();

    void setStatus(String origFilename, CacheItem.Status status);

    void setItemStatusAt(String origFilename, int index, CacheItem.Status status);

    void setItemPriority(String origFilename, int priority);

    void setKeep(String origFilename, boolean keep);

    CacheItem getItem(String origFilename);

    boolean hasItem(String origFilename);

    boolean isCached(String origFilename);

    String getFilePath(String origFilename);

    String getFileName(String origFilename);
}
