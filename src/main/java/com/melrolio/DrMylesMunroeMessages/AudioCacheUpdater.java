/*
 * Writes a finished download into a saved cache map on an IntentService worker thread.
 * onHandleIntent takes the live map or builds one from disk, applies three setters and writes the
 * file. It then broadcasts SAVED with the path and autoplay extras, or ERROR, and echoes the key
 * either way. Foreground handling and the notification mirror AudioCacheSaver.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after the service switched maps: KEY is marked downloaded, kept
 * and stored at PATH in the map AUDIO_CACHE_FILENAME, whose file is then written. The registered
 * map is used if there is one, else the map file, else a new map.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.ERROR";
    /**
     * The same prefix FileDownloader and the test host use, so extras such as KEY and PATH carry
     * the same names across them.
     */
    private static final String EXTRA = "com.melrolio.DrMylesMunroeMessages.extra.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as ERROR, and stays so for any other action or for an IOException while reading
        // or writing.
        Intent result = new Intent(BROADCAST_ERROR);

        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);

            try {
                // When a map is registered, the changes land in the live map that clients see, not
                // only in the file.
                if (map == null) {
                    // A fresh map is used when no file exists yet, so the first recorded download
                    // still produces a file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        map.read(file);
                    }
                }

                // Only the last name of PATH is stored, because items hold names relative to the
                // cache directory. The name is set before the status, so a status listener on the
                // map already sees the file recorded when DOWNLOADED is reported.
                map.setFileName(key, new File(path).getName());
                // Kept, so later trims never drop the newly recorded file.
                map.setKeep(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);

                result.setAction(BROADCAST_SAVED);
                // PATH and the autoplay extras go only on SAVED, for the receiver to start
                // playback. The cast selects the Parcelable overload of putExtra.
                result.putExtra(EXTRA + "PATH", path);
                result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            } catch (IOException e) {
                // Sent as ERROR
            }
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
