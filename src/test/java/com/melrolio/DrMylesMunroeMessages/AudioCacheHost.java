/*
 * Drives AudioCacheService and its worker services under Robolectric, where nothing starts or
 * stops services on its own. command turns a named step into an intent and calls deliver. deliver
 * runs queued starts, destroys stopped services and finishes workers that called stopSelf with
 * their last start id. settle and settleUntil repeat this while idling the main looper, because
 * real worker threads finish asynchronously. Broadcasts and autoplay deliveries are captured in
 * lists that the checks read.
 */
package com.melrolio.DrMylesMunroeMessages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for AudioCacheService under Robolectric: it starts and binds the
 * service, turns commands into its intents, delivers each service that the app starts or stops,
 * idles the main looper and records the service's local broadcasts. The start and the tests run
 * through it.
 */
class AudioCacheHost {
    /**
     * The same prefix the services use, so extras built here match the names they read.
     */
    static final String EXTRA = "com.melrolio.DrMylesMunroeMessages.extra.";
    static final String ACTION_PLAY = "com.melrolio.DrMylesMunroeMessages.PLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /** Every local broadcast of the service, in order. */
    final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /** The URLs whose autoplay intent was sent. */
    final List<String> played = new ArrayList<>();
    /**
     * Live worker services by class name, one instance per class, as the system keeps a started
     * service.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * The last start id handed to each worker, compared with its stopSelf id to tell when all of
     * its starts are handled.
     */
    private final Map<ServiceController<? extends Service>, Integer> lastStartIds = new HashMap<>();
    /** Stopped services whose work may still be ending. */
    private final List<ServiceController<? extends Service>> stopping = new ArrayList<>();
    private final boolean print;
    /**
     * A single counter for all services, raised on every start, so ids are unique across them.
     */
    private int startId;
    ServiceController<AudioCacheService> serviceController;
    AudioCacheService service;
    AudioCache cache;

    AudioCacheHost(boolean print) {
        this.print = print;
        // A new host is a new process: no map is registered and no receiver is left over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Every action the service broadcasts, so the list holds all of them in the order sent.
        // The default category matches the one each broadcast adds.
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_CANCELLED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                print("broadcast " + describe(intent));
            }
        }, filter);
        // A normal app receiver, because the autoplay PendingIntent is sent as a system broadcast,
        // not a local one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent.getStringExtra(EXTRA + "FROM_URI"));
                print("autoplay " + intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }, new IntentFilter(ACTION_PLAY));
        // Started last, so no broadcast from creating the service is missed.
        startService();
    }

    /** Creates and binds the service, and takes its AudioCache from the binder. */
    @SuppressWarnings("unchecked")
    void startService() {
        serviceController = Robolectric.buildService(AudioCacheService.class).create();
        service = serviceController.get();
        // The binder is a LocalBinder that hands back the service itself, so AudioCacheService is
        // the AudioCache the checks use.
        cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Destroys the service and empties the registry, as when a new process starts. */
    void restart() {
        serviceController.destroy();
        // Lets worker threads still running for the old service end, for up to 10 seconds, before
        // the registry is cleared. The recorded broadcasts are kept.
        settle(10000);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        startService();
    }

    /** Turns one command of the start into the intent a caller would send, and delivers it. */
    void command(String name, String value) throws ClassNotFoundException {
        Intent intent = new Intent(app, AudioCacheService.class);
        if (name.equals("load")) {
            intent.setAction(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, value);
        } else if (name.startsWith("save")) {
            intent.setAction(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, value);
            // save-if-changed sets EXTRA_ONLY_IF_CHANGED to true, and plain save sets it to false.
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, name.equals("save-if-changed"));
        } else if (name.equals("download") || name.equals("play")) {
            intent.setAction(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", value);
            if (name.equals("play")) {
                Intent play = new Intent(ACTION_PLAY).putExtra(EXTRA + "FROM_URI", value);
                intent.putExtra(EXTRA + "AUTOPLAY", true);
                // The URL's hash is the request code, so each URL gets its own PendingIntent. With
                // one shared code, intents that differ only in extras would share a single
                // PendingIntent.
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, value.hashCode(), play, PendingIntent.FLAG_IMMUTABLE));
            }
        } else if (name.equals("delete")) {
            intent.setAction(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", value);
        } else if (name.equals("merge")) {
            // Goes straight to AudioCacheLoader with MERGE_AND_DELETE, not through the service.
            intent = new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, value);
            intent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
        } else if (name.equals("stop")) {
            // The value is a simple class name in this package, as in stop FileDownloader.
            app.stopService(new Intent(app, Class.forName(getClass().getPackage().getName() + "." + value)));
            intent = null;
        } else if (name.equals("restart")) {
            restart();
            intent = null;
        } else {
            throw new IllegalArgumentException("Unknown command: " + name);
        }
        if (intent != null) {
            app.startService(intent);
        }
        // Runs at once so the started service handles the command before the caller checks
        // anything.
        deliver();
    }

    /**
     * Runs each started service's start command, in the instance the system would use, destroys
     * stopped services, and those that stopped themselves after their last start.
     */
    @SuppressWarnings("unchecked")
    private boolean deliver() {
        boolean delivered = false;
        Intent intent;

        // Drains every start the shadow application recorded, including starts the services make
        // while handling earlier ones in this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            delivered = true;
            ++startId;
            if (className.equals(AudioCacheService.class.getName())) {
                // The one bound instance handles its own starts, so it keeps its state across
                // commands.
                serviceController.withIntent(intent).startCommand(0, startId);
            } else {
                ServiceController<? extends Service> worker = workers.get(className);
                if (worker == null) {
                    // Created with the first intent for its class and reused for later starts
                    // while it lives.
                    worker = Robolectric.buildService(classNamed(className), intent).create();
                    workers.put(className, worker);
                }
                lastStartIds.put(worker, startId);
                worker.withIntent(intent).startCommand(0, startId);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop of the main service, or of a class with no live instance, is ignored here.
            ServiceController<? extends Service> worker = workers.remove(intent.getComponent().getClassName());
            if (worker != null) {
                worker.destroy();
                // Destroyed but kept on the stopping list, because an IntentService's thread may
                // still be finishing the current intent.
                stopping.add(worker);
                delivered = true;
            }
        }
        // Loops over a copy of the keys so entries can be removed while looping.
        for (String className : new ArrayList<>(workers.keySet())) {
            if (isDone(workers.get(className))) {
                workers.remove(className).destroy();
                delivered = true;
            }
        }
        // A stopped worker leaves the list once its last start is acknowledged.
        for (ServiceController<? extends Service> worker : new ArrayList<>(stopping)) {
            if (isDone(worker)) {
                stopping.remove(worker);
            }
        }
        return delivered;
    }

    /** A service is done once it stopped itself with its last start id. */
    private boolean isDone(ServiceController<? extends Service> worker) {
        // IntentService calls stopSelf with each intent's start id after handling it, so equality
        // means the last start is done. Example: after starts 4 and 7 went to a worker, it is done
        // once stopSelf(7) has been seen.
        return shadowOf(worker.get()).getStopSelfId() == lastStartIds.get(worker);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classNamed(String className) {
        try {
            return (Class<? extends Service>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            // An intent for a class that cannot be loaded fails the test.
            throw new IllegalStateException(e);
        }
    }

    /** Delivers and idles the main looper until nothing more happens, for at most maxMillis. */
    void settle(long maxMillis) {
        settleUntil(null, maxMillis);
    }

    /** Like settle, but stops as soon as done answers true. */
    void settleUntil(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quietRounds = 0;

        // Ends after three quiet rounds in a row, about 60 ms at the 20 ms sleep, or at the
        // deadline.
        while ( (quietRounds < 3) && (System.currentTimeMillis() < end) ) {
            // Runs pending main-thread work, such as local broadcast deliveries and AsyncTask
            // results, before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if ( (done != null) && done.getAsBoolean() ) {
                return;
            }
            // A round is quiet only when nothing was delivered and no worker is alive or stopping.
            // When a done condition is given, no round counts as quiet, so only done or the
            // deadline ends the wait.
            if ( deliver() || !workers.isEmpty() || !stopping.isEmpty() || (done != null) ) {
                quietRounds = 0;
            } else {
                ++quietRounds;
            }
            try {
                // Gives worker threads time to run between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    boolean isForeground() {
        // True once a foreground notification was posted and stopForeground has not been called
        // since.
        return (shadowOf(service).getLastForegroundNotification() != null) && !shadowOf(service).isForegroundStopped();
    }

    /** The actions of the broadcasts so far, each without its prefix, as "STATUS_CHANGE:QUEUED". */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Collections.synchronizedList requires holding its lock while iterating.
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                String action = shortName(intent.getAction());
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Status broadcasts carry a STATUS extra, which is appended so the list shows
                // which status changed.
                actions.add( (status != null) ? action + ":" + status : action);
            }
        }
        return actions;
    }

    static String describe(Intent intent) {
        // The TreeMap sorts extras by short name, so printed lines come out in a stable order.
        Map<String, Object> extras = new TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                extras.put(shortName(key), intent.getExtras().get(key));
            }
        }
        return shortName(intent.getAction()) + " " + extras;
    }

    /** An action or extra name without its prefix: "…broadcast.SAVED" is "SAVED". */
    static String shortName(String name) {
        // A name with no dot is returned whole, because lastIndexOf gives -1.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    String describeItem(String url) {
        CacheItem item = cache.getItem(url);
        return "item " + url + " status=" + item.getStatus() + " keep=" + item.isKeep() + " path=" + cache.getFilePath(url);
    }

    private void print(String line) {
        // Prints only when the host was built with print on.
        if (print) {
            System.out.println(line);
        }
    }
}
