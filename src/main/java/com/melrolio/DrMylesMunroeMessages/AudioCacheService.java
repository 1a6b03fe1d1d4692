/*
 * Runs an Android service that keeps a map of audio files downloaded per item key and drives
 * separate downloader, loader, saver and updater services through intents. Commands arrive through
 * onStartCommand or the AudioCache methods. Results come back as local broadcasts to the four
 * inner receivers registered in onCreate, which update item status and send this service's own
 * BROADCAST_ events. A static map shares AudioCacheMap instances by cache file name: it is filled
 * before a save starts and read after a load is reported. activeDownloads and pendingDownloads
 * decide when the foreground notification ends and the cache is saved, while savingFilename,
 * loadingFilename and pendingLoadFilename hold loads back until a running save finishes.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by passing item queries and changes to the map held in cache, and returns
 * empty values when cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {
    // TUNING CONSTANTS
    private static final int DEFAULT_CACHE_SIZE = 1024;

    // BROADCAST MESSAGES
    static final String BROADCAST_DOWNLOADED = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.DOWNLOADED";
    /**
     * DOWNLOADING, DOWNLOADED, DELETED and ALREADY_IN_CACHE carry the item key as FROM_URI and the
     * local file as TO_PATH, and every broadcast here adds CATEGORY_DEFAULT.
     */
    static final String BROADCAST_DOWNLOADING = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by statusReporter for every item status change, with the status enum name and the item
     * key as extras.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_DELETED = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.DELETED";
    static final String BROADCAST_LOADED = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.LOADED";
    static final String BROADCAST_SAVED = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.CANCELLED";
    /**
     * Sent instead of starting a download when the key is cached, overwrite is off and its file
     * still exists on disk.
     */
    static final String BROADCAST_ALREADY_IN_CACHE = "com.melrolio.DrMylesMunroeMessages.AudioCache.broadcast.ALREADY_IN_CACHE";

    // INTENT ACTIONS
    public static final String ACTION_START = "com.melrolio.DrMylesMunroeMessages.AudioCache.action.START";
    /**
     * Saves the current map. EXTRA_FILENAME names the target and defaults to currentFilename;
     * EXTRA_ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed one.
     */
    public static final String ACTION_SAVE_CACHE = "com.melrolio.DrMylesMunroeMessages.AudioCache.action.SAVE_CACHE";
    /**
     * Switches to the map for EXTRA_FILENAME, and loads it from storage when no map for that name
     * is held in the static map.
     */
    public static final String ACTION_LOAD_CACHE = "com.melrolio.DrMylesMunroeMessages.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD = "com.melrolio.DrMylesMunroeMessages.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.melrolio.DrMylesMunroeMessages.AudioCache.action.DELETE";
    /**
     * Accepted by onStartCommand but has no effect.
     */
    static final String ACTION_SET_ITEM = "com.melrolio.DrMylesMunroeMessages.AudioCache.action.SET_ITEM";

    // INTENT EXTRA NAMES
    public static final String EXTRA_FILENAME = "com.melrolio.DrMylesMunroeMessages.extra.FILENAME";
    /**
     * Read only for ACTION_SAVE_CACHE; absent means false, so the save always runs.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.melrolio.DrMylesMunroeMessages.extra.ONLY_IF_CHANGED";

    // STATIC VARIABLES
    private static Map<String, AudioCacheMap> audioCaches;

    // FIELDS
    LocalBroadcastManager broadcastManager;
    /**
     * Key of the map now in cache, empty until the first switchCache. Downloads are tagged with
     * it, so receivers can tell results for the current map from results for another one.
     */
    String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Number of downloads holding the foreground state. Every decrement clamps at zero and, on
     * reaching it, saves the cache if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set only when the saver confirms a save, not when a save is started, so a cancelled or
     * failed save leaves the cache marked changed.
     */
    private long lastSaveTime;
    /**
     * Moved forward by every status change and every applied load; a value later than lastSaveTime
     * means there is something to save.
     */
    private long lastUsedTime;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys with a download in flight. Every remover resets it to null once it is empty, so null
     * and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Receives each status change after the local broadcast, when not null.
     */
    private AudioCache.StatusListener listener;
    /**
     * Name of the save in progress, empty when none. A second save under the same name is skipped,
     * and any non-empty value makes loadFile defer.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, empty when none; a repeat request for it is ignored and loader
     * results are matched against it.
     */
    private String loadingFilename;
    /**
     * Load requested while a save was running; the saver receiver starts it when the save is
     * reported saved, cancelled or failed.
     */
    private String pendingLoadFilename = "";

    /**
     * Given to every map this service uses, so file deletions a map performs itself come out as
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String origFilename, String fileToDelete, boolean deleted) {
            if (deleted) {
                broadcastDeleted(origFilename, fileToDelete);
            } else {
                // The error text names the file path that could not be removed, while the FILE
                // extra carries the item key.
                broadcastErrorMessage(origFilename, AudioCacheService.this.getString(R.string.unable_to_delete_file, fileToDelete));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so statusReporter, declared below, is still
     * null here; onCreate and switchCache attach it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Attached as the status listener of the current map. Each change marks the cache as used,
     * broadcasts STATUS_CHANGE and then passes the change on to listener.
     */
    private AudioCache.StatusListener statusReporter = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String origFilename, CacheItem.Status status) {
            // This timestamp is what makes isChangedSinceSave true, so any status change leads to
            // a save when downloads end or the service is destroyed.
            lastUsedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.STATUS", status.name());
            intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FILE", origFilename);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(origFilename, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Records in private preferences, under notfound_ followed by the key, that a merged map's
     * file was removed. Null or empty keys are ignored, and apply writes without waiting for the
     * disk.
     */
    private static void markNotFound(Context context, String key) {
        if ( (key != null) && (key.length() > 0) ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes and returns false when it was never set. The key must not
     * be null; an empty key returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String key) {
        boolean notFound = false;

        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }

        return notFound;
    }

    /**
     * Stores the map for a key in the static map, created on first use. A null map removes the
     * key, since ConcurrentHashMap rejects null values, and a null or empty key does nothing.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if ( (key != null) && (key.length() > 0) ) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }

            if (map != null) {
                audioCaches.put(key, map);
            } else {
                audioCaches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any putCache, or when nothing is stored under
     * the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap map = null;

        if ( (key != null) && (key.length() > 0) ) {
            if (audioCaches != null) {
                map = audioCaches.get(key);
            }
        }

        return map;
    }

    /**
     * Built once and reused, so progress updates only change text and progress. The channel id
     * matches the one created in onCreate, and setOnlyAlertOnce keeps the repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Runs for every download not already pending. Each call raises activeDownloads and re-posts
     * the same notification id as the foreground notification. endDownload lowers it again.
     */
    private void showNotification(Notification notification) {
        ++activeDownloads;
        // startForeground with the same id replaces the shown notification, so all downloads share
        // one entry.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Pairs with showNotification. Example: two downloads started give 2; the first end gives 1
     * and stays in the foreground, the second gives 0, saves if changed and removes the
     * notification.
     */
    private void endDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            // Clamps when ends outnumber starts, so the next showNotification counts from zero
            // again.
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * ArraySet keeps each key once, so adding a key twice still needs only one removal.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(filename);
    }

    /**
     * Makes the map for newFilename current. If none is held, a fresh empty map becomes current
     * and is stored under the name while the load runs; otherwise the held map is adopted after
     * taking this service's listeners.
     */
    final void switchCache(String newFilename, boolean save) {
        AudioCacheMap map = getCache(newFilename);

        if (map == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusReporter;
            putCache(newFilename, cache);
            // When LOADED arrives for this key, the loader receiver calls switchCache again with
            // save true, which merges the entries gathered meanwhile if a different map is then
            // stored under the key.
            loadFile(newFilename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusReporter;
            // With save true, the outgoing map's entries are merged into the adopted one, so items
            // added before the load finished are kept; a map is never merged into itself.
            if (save && (cache != null) && (map != cache) ) {
                map.merge(cache);
            }
            cache = map;
        }

        currentFilename = newFilename;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void saveCache(String newFilename) {
        startSaving(newFilename, cache);
    }

    /**
     * Saves under currentFilename only when a status change or load came after the last confirmed
     * save.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFilename);
        }
    }

    /**
     * False when no download is pending or the key is null, so callers need no null checks.
     */
    final boolean isPending(String origFilename) {
        return ( (pendingDownloads != null) && (origFilename != null) && pendingDownloads.contains(origFilename) );
    }

    /**
     * Starts the saver service for a map. A null or empty name, a null map, or a save already
     * running under the same name is ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ( (filename != null) && (filename.length() > 0) && (map != null) ) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Stored in the static map under the same name passed as EXTRA_FILENAME, before
                // the saver starts.
                putCache(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Marks the save running; loadFile defers while this is non-empty, and the saver
                // receiver clears it.
                savingFilename = filename;

                // From Android O, starting a service from the background needs
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    /**
     * Asynchronous. The result arrives in AudioCacheLoaderReceiver. A null or empty name, or the
     * name already being loaded, is ignored. While a save runs, the load is deferred until it ends.
     */
    final void loadFile(String newFilename) {
        if ( (newFilename != null) && (newFilename.length() > 0) ) {
            if (!newFilename.equals(loadingFilename)) {
                if ( (savingFilename != null) && (savingFilename.length() > 0) ) {
                    // Only the latest deferred name is kept; an earlier deferred name is replaced
                    // and never loaded.
                    pendingLoadFilename = newFilename;
                } else {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(EXTRA_FILENAME, newFilename);
                    // Set before the loader starts, so a repeat request during the load is ignored
                    // and the loader's reply can be matched.
                    loadingFilename = newFilename;
                    startService(loaderIntent);

                    // Clears a deferred name once it is actually started, so the saver receiver
                    // does not start it a second time.
                    if (newFilename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Both times come from System.currentTimeMillis and start at zero; equal values count as
     * unchanged, so a fresh service reports no change.
     */
    private boolean isChangedSinceSave() {
        return (lastUsedTime > lastSaveTime);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty FILE extra and no message, for failures where only a generic error is
     * reported.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message together with the item key it belongs to.
     */
    final void broadcastErrorMessage(String origFile, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FILE", origFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the item key and TO_PATH the local file.
     */
    final void broadcastDownloaded(String origFilename, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI", origFilename);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String origFilename, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI", origFilename);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String origFilename, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI", origFilename);
        intent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the loader's replies. A LOADED flagged MERGE_AND_DELETE folds a loaded map into the
     * current one and discards its file; a plain LOADED installs the map for the current key.
     * Cancel, not-found and error replies count only for the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);

                if ( (loadedFilename != null) && (loadedFilename.length() > 0) ) {
                    // MERGE_AND_DELETE marks a load of another saved map that is absorbed into the
                    // current one rather than switched to.
                    if (intent.getBooleanExtra("com.melrolio.DrMylesMunroeMessages.extra.MERGE_AND_DELETE", false)) {
                        boolean success = true;

                        // Merging the current key into itself counts as a failure and changes
                        // nothing.
                        if (!loadedFilename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(loadedFilename);

                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusReporter;
                                // The loaded map takes in the current entries and then becomes
                                // cache, stored under currentFilename, so the merged result
                                // carries on as the current map.
                                if ( (map != cache) && (cache != null) ) {
                                    map.merge(cache);
                                }

                                cache = map;
                                putCache(currentFilename, cache);

                                // Delete the written file
                                File savedFile = getFileStreamPath(loadedFilename);
                                String filePathToDelete = savedFile.getAbsolutePath();

                                // The result of this deletion is ignored; a failure leaves the
                                // file on disk without any broadcast.
                                if (savedFile.exists()) {
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                                        @Override
                                        public void onDeleted(boolean success) {

                                        }
                                    });
                                    deleteTask.execute(filePathToDelete);
                                }

                                // Flags the merged key for isNotFound and drops its entry from the
                                // static map, so it is not found in memory again either.
                                markNotFound(AudioCacheService.this, loadedFilename);

                                if (audioCaches != null) {
                                    audioCaches.remove(loadedFilename);
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }

                        // Bumping lastUsedTime marks the merged map as changed, so the next save
                        // writes it.
                        if (success) {
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else {
                        // A normal load applies only if it is still for the current key. A stale
                        // result for a key switched away from is dropped, and only clears
                        // loadingFilename, so that key can be loaded again.
                        if (loadedFilename.equals(currentFilename)) {
                            // Save true merges entries collected in the placeholder map during the
                            // load into the loaded map.
                            switchCache(loadedFilename, true);

                            if (loadedFilename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                            // Cleared last, after the map is installed, so a new request for this
                            // key is accepted again.
                            loadingFilename = "";
                        } else {
                            if (loadedFilename.equals(loadingFilename)) {
                                loadingFilename = "";
                            }
                        }
                    }
                }
            } else {
                // A cancel clears state and is rebroadcast only when it is for the load in
                // progress.
                if ("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);

                    if ( (cancelledFilename != null) && cancelledFilename.equals(loadingFilename) ) {
                        broadcastCancelled(cancelledFilename);
                        loadingFilename = "";
                    }
                } else {
                    // For a merge load the missing file is only recorded; for the load in progress
                    // a generic error is broadcast.
                    if ("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);

                        if (intent.getBooleanExtra("com.melrolio.DrMylesMunroeMessages.extra.MERGE_AND_DELETE", false)) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if ( (filename != null) && filename.equals(loadingFilename) ) {
                                broadcastError();
                                loadingFilename = "";
                            }
                        }
                    } else {
                        if ("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra(EXTRA_FILENAME);

                            // Errors of a merge load are ignored.
                            if (intent.getBooleanExtra("com.melrolio.DrMylesMunroeMessages.extra.MERGE_AND_DELETE", false)) {
                            } else {
                                if ( (filename != null) && filename.equals(loadingFilename) ) {
                                    broadcastError();
                                    loadingFilename = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Saved, cancelled and error each count only when the name
     * matches savingFilename; each then clears it and starts any load deferred while saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ( (filename != null) && filename.equals(savingFilename) ) {
                    // Only a confirmed save moves lastSaveTime forward.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    // loadFile now sees savingFilename empty, so it starts the deferred load
                    // instead of deferring it again.
                    if ( (pendingLoadFilename != null) && (pendingLoadFilename.length() > 0) ) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else {
                if ("com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    if ( (filename != null) && filename.equals(savingFilename) ) {
                        broadcastCancelled(filename);
                        savingFilename = "";

                        if ( (pendingLoadFilename != null) && (pendingLoadFilename.length() > 0) ) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                } else {
                    if ("com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);

                        if ( (filename != null) && filename.equals(savingFilename) ) {
                            broadcastError();
                            savingFilename = "";

                            if ( (pendingLoadFilename != null) && (pendingLoadFilename.length() > 0) ) {
                                loadFile(pendingLoadFilename);
                                pendingLoadFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies of the updater service, to which downloads tagged with another cache key are
     * passed. A pending key is removed and the download count lowered in the same way as in
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.KEY");

                if ( (origFilename != null) && (origFilename.length() > 0) ) {
                    String filename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.PATH");

                    // The autoplay intent fires before the downloaded broadcast; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Only keys tracked here lower activeDownloads; other keys still get the
                    // downloaded broadcast.
                    if (isPending(origFilename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origFilename);
                            if (pendingDownloads.isEmpty()) {
                                // Reset to null when empty, matching the null checks in isPending
                                // and addPendingDownload.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(origFilename, filename);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(origFilename, filename);
                    }
                }
            } else {
                // Cancelled and error replies broadcast nothing; they only release the pending key
                // and the foreground count.
                if ("com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.KEY");

                    if ( (origFilename != null) && (origFilename.length() > 0) ) {
                        if (isPending(origFilename)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(origFilename);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.KEY");

                        if ( (origFilename != null) && (origFilename.length() > 0) ) {
                            if (isPending(origFilename)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(origFilename);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCacheIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each carries the cache key the download was started for;
     * a message is acted on when that key is current or the current map holds the item. DOWNLOADED
     * for another key is also handed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.AUDIO_CACHE_FILENAME");
            // Computed once for all actions. download() tags requests with currentFilename, so
            // this turns false once the cache is switched to another key.
            boolean filenameEqualsCurrent = ( (filename != null) && filename.equals(currentFilename) );

            // Not chained with else, so the action is compared again below, where the DOWNLOADED
            // branch starts the remaining chain.
            if ("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI");

                if ( (origFilename != null) && (origFilename.length() > 0) ) {
                    // cache.contains lets results apply to the current map even when the download
                    // was tagged with another key.
                    if (filenameEqualsCurrent || cache.contains(origFilename)) {
                        String toPath = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH");
                        cache.setStatus(origFilename, CacheItem.Status.DOWNLOADING);
                        // Also tracks downloads started outside download(), counted here, so
                        // their end lowers the counter and stops the foreground state.
                        if (!isPending(origFilename)) {
                            ++activeDownloads;
                        }
                        addPendingDownload(origFilename);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI", origFilename);
                        downloadingIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Handle "downloaded" message...
            if ("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI");

                if ( (origFilename != null) && (origFilename.length() > 0) ) {
                    if (filenameEqualsCurrent || cache.contains(origFilename)) {
                        String toPath = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH");
                        // Marked kept and downloaded before the broadcast, so listeners see the
                        // final state.
                        cache.setKeep(origFilename, true);
                        cache.setStatus(origFilename, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Captured before the key is removed below, where isPending would turn
                        // false. A download tagged with the current key counts even when it is not
                        // in the pending set.
                        boolean isPending = filenameEqualsCurrent || isPending(origFilename);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(origFilename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(origFilename, toPath);

                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache key is passed to AudioCacheUpdater with
                    // that key; this also runs when the current map held the item.
                    if (!filenameEqualsCurrent) {
                        String toPath = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH");

                        // All three names are needed; without any one of them the result is not
                        // passed on.
                        if ( (filename != null) && !filename.isEmpty() && (origFilename != null) && !origFilename.isEmpty() && (toPath != null) && !toPath.isEmpty() ) {
                            Intent updaterIntent = new Intent("com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every downloader extra, including AUTOPLAY and the autoplay
                            // intent, and then sets the key, path and cache filename explicitly.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.KEY", origFilename);
                            updaterIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.PATH", toPath);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(updaterIntent);
                            } else {
                                startService(updaterIntent);
                            }
                        }
                    }
                }
            } else {
                // Handle "progress" message...
                if ("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI");

                    if ( (origFilename != null) && (origFilename.length() > 0) ) {
                        if (filenameEqualsCurrent || cache.contains(origFilename)) {
                            // Missing extras default to 0, which gives a progress bar with a
                            // maximum of 0.
                            long bytesRead = intent.getLongExtra("com.melrolio.DrMylesMunroeMessages.extra.PROGRESS_BYTES", 0);
                            long total = intent.getLongExtra("com.melrolio.DrMylesMunroeMessages.extra.TOTAL_BYTES", 0);
                            String filenameText = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH");

                            if (filenameText == null) {
                                filenameText = "";
                            } else {
                                // Shows only the last path segment: for a/b/c.mp3 the last '/' is
                                // at 3 and c.mp3 remains. A path with only backslashes is split at
                                // the last one, and a bare name is kept whole.
                                int filenamePos = filenameText.lastIndexOf('/');

                                if (filenamePos < 0) {
                                    filenamePos = filenameText.lastIndexOf('\\');
                                }
                                if (filenamePos >= 0) {
                                    filenameText = filenameText.substring(filenamePos + 1);
                                }
                            }

                            // Uses the same id as startForeground, so the foreground notification
                            // shows the progress; activeDownloads is not changed here.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(filenameText)
                                    .setProgress((int)total, (int)bytesRead, false)
                                    .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {
                    if ("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI");

                        if ( (origFilename != null) && (origFilename.length() > 0) ) {
                            if (filenameEqualsCurrent || cache.contains(origFilename)) {
                                // The status changes even for items not pending, but only pending
                                // or current-key downloads lower the count.
                                cache.setStatus(origFilename, CacheItem.Status.CANCELLED);
                                if (filenameEqualsCurrent || isPending(origFilename)) {
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(origFilename);
                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    --activeDownloads;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveCacheIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {
                        if ("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.ERROR".equals(action)) {
                            String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI");

                            if ( (origFilename != null) && (origFilename.length() > 0) ) {
                                if (filenameEqualsCurrent || cache.contains(origFilename)) {
                                    cache.setStatus(origFilename, CacheItem.Status.ERROR);
                                    String errorMessage = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.ERROR_MESSAGE");

                                    // An empty message falls back to a generic error that carries
                                    // no item key.
                                    if ( (errorMessage == null) || (errorMessage.length() <= 0) ) {
                                        broadcastError();
                                    } else {
                                        broadcastErrorMessage(origFilename, errorMessage);
                                    }

                                    if (filenameEqualsCurrent || isPending(origFilename)) {
                                        if (pendingDownloads != null) {
                                            pendingDownloads.remove(origFilename);
                                            if (pendingDownloads.isEmpty()) {
                                                pendingDownloads = null;
                                            }
                                        }
                                        --activeDownloads;
                                        if (activeDownloads <= 0) {
                                            activeDownloads = 0;
                                            saveCacheIfChanged();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service instance through a LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since every broadcast and receiver registration below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. The id matches getNotificationBuilder, and
        // low importance with secret visibility keeps download progress quiet and off the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null or shared EMPTY map before listeners are attached to it next.
        if ( (cache == null) || (cache == AudioCacheMap.EMPTY) ) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // Attached here because statusReporter was still null when the field initializer built
        // cache.
        cache.statusListener = statusReporter;

        // Each receiver is registered once; the null checks avoid double registration, and
        // onDestroy nulls each one it unregisters.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melrolio.DrMylesMunroeMessages.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starts with no save running, so the first loadFile is not deferred.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melrolio.DrMylesMunroeMessages.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starts with no load running, so no request is taken for a repeat.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melrolio.DrMylesMunroeMessages.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance does not receive that
        // save's reply.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the saver service for the current map under currentFilename, which then runs
        // after this service is gone.
        saveCacheIfChanged();     // Save the cache if it's changed

        if (cache != null) {
            // Detaching listeners stops a map still held in the static map from calling into this
            // destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on the AudioCache methods return empty values.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent with an action; an intent without one stops at this
        // comparison.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing else to do
        } else {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String newFilename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty name falls back to currentFilename; if that is empty too, startSaving
                // ignores the request.
                if ( (newFilename == null) || (newFilename.length() == 0) ) {
                    if ( (currentFilename != null) && (currentFilename.length() > 0) ) {
                        newFilename = currentFilename;
                    }
                }

                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

                // Without ONLY_IF_CHANGED the save starts even when nothing changed.
                if (!onlyIfChanged || isChangedSinceSave()) {
                    saveCache(newFilename);
                }
            } else {
                if (action.equals(ACTION_LOAD_CACHE)) {
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);

                    if ( (newFilename == null) || (newFilename.length() == 0) ) {
                        if ( (currentFilename != null) && (currentFilename.length() > 0) ) {
                            newFilename = currentFilename;
                        }
                    }
                    if ( (newFilename != null) && (newFilename.length() > 0) ) {
                        // With save false, the map being left is not merged into the one adopted.
                        switchCache(newFilename, false);
                    }
                } else {
                    if (action.equals(ACTION_SET_ITEM)) {
                        // Not handled
                    } else {
                        if (action.equals(ACTION_DOWNLOAD)) {
                            String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.melrolio.DrMylesMunroeMessages.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY_INTENT");
                            // AUTOPLAY_INTENT may be absent and then is null, which download
                            // accepts.
                            download(origFilename, overwrite, autoplay, autoplayIntent);
                        } else {
                            if (action.equals(ACTION_DELETE)) {
                                String origFilename = intent.getStringExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI");
                                // The boolean result is dropped; outcomes reach clients through
                                // broadcasts.
                                deleteCachedFile(origFilename);
                            }
                        }
                    }
                }
            }
        }

        // START_STICKY for "services that are explicitly started and stopped as needed"
        // START_NOT_STICKY for services that should only remain running while processing any
        // commands sent to them
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later bindings go through onRebind()
        return true;
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    @Override
    public final boolean requestDownload(String origFilename) {
        return download(origFilename, false, false, null);
    }

    /**
     * Starts a download unless the key is pending. Returns true when the download was queued,
     * found already cached, or already pending, and false for bad input or unwritable storage.
     * After showNotification, each path calls endDownload unless the key goes into
     * pendingDownloads, whose receivers lower the count later.
     */
    public final boolean download(String origFilename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = true;

        if (isPending(origFilename)) {
            // File already queued for download
        } else {
            Notification notification = getNotificationBuilder().setContentText("").build();

            // Goes into the foreground before the argument checks, so every path that ends here
            // lowers activeDownloads again.
            showNotification(notification);
            if ( (cache == null) || (origFilename == null) || (origFilename.length() <= 0) ) {
                success = false;
                endDownload();
            } else {
                // With overwrite off, a cached key whose file still exists is reported ready; if
                // its file is gone it is downloaded again.
                if (!overwrite && cache.isCached(origFilename)) {
                    String filename = cache.getFilePath(origFilename);

                    if (new File(filename).exists()) {
                        cache.setStatus(origFilename, CacheItem.Status.READY);
                        broadcastAlreadyInCache(origFilename, filename);
                        endDownload();
                        // Returns early, so no pending entry is added for this key.
                        return true;
                    }
                }

                if (Storage.isWritable()) {
                    // The downloader's DOWNLOADING broadcast later moves the item from QUEUED to
                    // DOWNLOADING.
                    cache.setStatus(origFilename, CacheItem.Status.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    // A new file name is made even when overwriting, and is recorded before
                    // TO_PATH is read, so the path uses it.
                    String filename = cache.createFileName(origFilename);
                    cache.setFileName(origFilename, filename);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.FROM_URI", origFilename);
                    downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.TO_PATH", cache.getFilePath(origFilename));
                    downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current map's key, which FileDownloaderReceiver
                    // compares with currentFilename.
                    downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // OVERWRITE is always false toward the downloader, whatever the caller passed.
                    downloadIntent.putExtra("com.melrolio.DrMylesMunroeMessages.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.melrolio.DrMylesMunroeMessages.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(downloadIntent);
                    // Added after the downloader starts; its DOWNLOADING broadcast finds the key
                    // pending and does not count it again.
                    addPendingDownload(origFilename);
                } else {
                    success = false;
                    endDownload();
                }
            }
        }

        return success;
    }

    /**
     * Removes the local file for a cached key and resets the item to READY and not kept. Returns
     * true once the key is cached and storage writable, even before the deletion ends or when the
     * path is empty; the outcome is broadcast later.
     */
    public final boolean deleteCachedFile(final String origFilename) {
        boolean success = false;

        if ( (cache != null) && (origFilename != null) && (origFilename.length() > 0) ) {
            if (Storage.isWritable()) {
                if (cache.isCached(origFilename)) {
                    final String filePathToDelete = cache.getFilePath(origFilename);
                    if ( (filePathToDelete != null) && (filePathToDelete.length() > 0) ) {
                        final File deleteFile = new File(filePathToDelete);

                        if (deleteFile.exists()) {
                            // The map the file was deleted from, even if the cache is switched or
                            // the service destroyed before the delete ends.
                            final AudioCacheMap deleteFileCache = cache;
                            DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // On success the item is unkept and set to READY, then
                                        // DELETED is sent with the path that was removed.
                                        deleteFileCache.setKeep(origFilename, false);
                                        deleteFileCache.setStatus(origFilename, CacheItem.Status.READY);
                                        broadcastDeleted(origFilename, filePathToDelete);
                                    } else {
                                        broadcastErrorMessage(origFilename, getString(R.string.unable_to_delete_file, filePathToDelete));
                                    }
                                }
                            });
                            deleteTask.execute(filePathToDelete);
                        } else {
                            // A file already missing needs no deletion, only the state reset, and
                            // no broadcast is sent.
                            cache.setKeep(origFilename, false);
                            cache.setStatus(origFilename, CacheItem.Status.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    @Override
    public final String getCacheDirectory() {
        // Empty string after onDestroy, when cache is null.
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final void setStatus(String origFilename, CacheItem.Status status) {
        // This and the setters below pass through to the current map and do nothing when cache is
        // null.
        if (cache != null) {
            cache.setStatus(origFilename, status);
        }
    }

    @Override
    public final void setItemStatusAt(String origFilename, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(origFilename, index, status);
        }
    }

    @Override
    public final void setItemPriority(String origFilename, int priority) {
        if (cache != null) {
            cache.setPriority(origFilename, priority);
        }
    }

    @Override
    public final void setKeep(String origFilename, boolean keep) {
        if (cache != null) {
            cache.setKeep(origFilename, keep);
        }
    }

    @Override
    public final CacheItem getItem(String origFilename) {
        // Returns CacheItem.empty() rather than null when there is no map.
        return (cache != null) ? cache.getItem(origFilename) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String origFilename) {
        return (cache != null) && cache.contains(origFilename);
    }

    @Override
    public final boolean isCached(String origFilename) {
        return (cache != null) && cache.isCached(origFilename);
    }

    @Override
    public final String getFilePath(String origFilename) {
        return (cache != null) ? cache.getFilePath(origFilename) : "";
    }

    @Override
    public final String getFileName(String origFilename) {
        return (cache != null) ? cache.getFileName(origFilename) : "";
    }
}
