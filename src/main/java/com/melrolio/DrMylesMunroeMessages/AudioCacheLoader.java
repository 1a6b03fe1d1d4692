/*
 * Loads a saved cache map from the app's private files on an IntentService worker thread and
 * reports the result by local broadcast. onHandleIntent finds the file and reads it into a fresh
 * AudioCacheMap sized by AudioCacheService.getDefaultCacheSize. It registers the map with
 * AudioCacheService.putCache only after a complete read. The reply names the file and echoes the
 * merge flag, so a receiver can tell merge loads from plain ones.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map file EXTRA_FILENAME of the app's private files into a new map off the main
 * thread, registers it with AudioCacheService under that name and broadcasts the outcome. With
 * MERGE_AND_DELETE, a name already consumed by a merge is answered FILE_NOT_FOUND unread.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.melrolio.DrMylesMunroeMessages.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // ERROR is the default, so a missing or empty filename and a read that throws all end as
        // ERROR.
        String action = BROADCAST_ERROR;

        if ( (filename != null) && (filename.length() > 0) ) {
            File file = getFileStreamPath(filename);

            if ( (merge && AudioCacheService.isNotFound(this, filename)) || !file.exists() ) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                // No delete listener is given, so files of items trimmed while reading past
                // capacity are deleted with no report.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                try {
                    map.read(file);
                    // Registered only after read returns, so a map that failed partway is never
                    // published, and the items read before the failure are discarded with it.
                    AudioCacheService.putCache(filename, map);
                    action = BROADCAST_LOADED;
                } catch (IOException e) {
                    // Sent as ERROR
                }
            }
        }

        // A reply is broadcast on every path, even when the filename extra was absent and is sent
        // back as null.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
