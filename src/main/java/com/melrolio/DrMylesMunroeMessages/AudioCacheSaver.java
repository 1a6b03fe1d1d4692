/*
 * Persists a map that AudioCacheService has registered, on an IntentService worker thread. From
 * Android O on, onStartCommand puts the service in the foreground before the intent is queued.
 * onHandleIntent writes the map, broadcasts the outcome with the filename and then leaves the
 * foreground. AudioCacheUpdater shares buildNotification.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to that file of
 * the app's private files off the main thread, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.ERROR";
    /**
     * Differs from the updater's id, so the two foreground notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification that the saver and the updater show while in the foreground.
     */
    static Notification buildNotification(Context context) {
        // Posted on the audio_cache channel, with the app's channel name string as its title.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must run before super queues the intent, because a service started with
            // startForegroundService has to call startForeground soon after it starts.
            startForeground(NOTIFICATION_ID, buildNotification(this));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;

        // When no map is registered under the name, nothing is written and ERROR is sent.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Sent as ERROR
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Runs after every intent, and the true argument removes the notification as well.
        stopForeground(true);
    }
}
