/*
 * Fetches files over HTTP for the audio cache and reports each step by local broadcast. Each start
 * command is queued on a single worker thread, so downloads run one at a time in start order.
 * download chooses between skipping, fetching and cancelling, fetch streams the body to disk, and
 * reply builds every broadcast from the request's extras. The volatile stopped flag, set in
 * onDestroy, is the only state shared between the main thread and the worker.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one start after another on a worker thread,
 * and reports each step as a local broadcast. Stopping the service cancels the running download
 * and the queued ones, and removes the partial file.
 */
public class FileDownloader extends Service {
    static final String BROADCAST_DOWNLOADING = "com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.melrolio.DrMylesMunroeMessages.FileDownloader.broadcast.ERROR";

    private static final String EXTRA = "com.melrolio.DrMylesMunroeMessages.extra.";
    // Progress is broadcast at most this often, in milliseconds.
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * With one thread, two downloads never write at once and their broadcasts never interleave.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // stopSelf with this start's id stops the service only when no later start has
                // arrived, so it keeps running until the last queued download ends.
                stopSelf(startId);
            }
        });

        // The service is not restarted after being killed, and lost downloads are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown still lets queued downloads run, but each sees stopped and answers CANCELLED
        // without opening a connection, while the running one leaves its read loop.
        stopped = true;
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent intent) {
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));

        if (stopped) {
            send(reply(BROADCAST_CANCELLED, intent));
        } else {
            // Without OVERWRITE, an existing target counts as downloaded at once with no request
            // made, and the reply still carries the autoplay extras.
            if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
                sendDownloaded(intent);
            } else {
                send(reply(BROADCAST_DOWNLOADING, intent));
                String errorMessage = null;

                try {
                    errorMessage = fetch(intent, target);
                } catch (IOException e) {
                    errorMessage = "Download of " + intent.getStringExtra(EXTRA + "FROM_URI") + " failed: " + e;
                }

                if (errorMessage != null) {
                    // Runs on every error, so whatever TO_PATH holds is removed, including a file
                    // that was there before the request when OVERWRITE was set.
                    target.delete();
                    Intent error = reply(BROADCAST_ERROR, intent);
                    error.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
                    send(error);
                } else {
                    // fetch also returns null when a stop ended its loop, so the flag is checked
                    // again here. A stop that comes just after the last read removes even a
                    // complete file.
                    if (stopped) {
                        target.delete();
                        send(reply(BROADCAST_CANCELLED, intent));
                    } else {
                        sendDownloaded(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns why the reply was refused, or null once it is read whole or the service stopped.
     */
    private String fetch(Intent intent, File target) throws IOException {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();

        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is returned as the error message. Example: a 404 reply
            // yields a message with HTTP 404 followed by the server's reason text.
            if ( (code < 200) || (code > 299) ) {
                return "Download of " + from + " failed: HTTP " + code + " " + connection.getResponseMessage();
            }

            String type = connection.getContentType();
            // Parameters and case are stripped before comparing, so Text/HTML; charset=utf-8 is
            // matched as text/html.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ( (unacceptableTypes != null) && unacceptableTypes.contains(type) ) {
                return "Download of " + from + " refused: the reply is " + type;
            }

            // getContentLength gives -1 when the length is unknown, and that -1 is broadcast as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytesRead = 0;
            // Starting at 0 makes the first chunk always send progress; after that at most one
            // goes out per interval. Example: chunks at t, t+200 and t+600 ms send two broadcasts.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            // Opened only after the input stream, so a failure to get the body creates no new
            // file.
            OutputStream out = new FileOutputStream(target);

            try {
                int count;

                // stopped is checked before each read, so a stop takes effect within one 8 KB
                // buffer, and download then removes the partial file.
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytesRead += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = reply(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytesRead);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        // Reached both when the body ended and when a stop broke the loop; download tells the two
        // apart by checking stopped.
        return null;
    }

    private void sendDownloaded(Intent intent) {
        Intent downloaded = reply(BROADCAST_DOWNLOADED, intent);
        downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast picks the Parcelable overload. The autoplay intent is only passed on here,
        // never sent.
        downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        send(downloaded);
    }

    /**
     * Every broadcast names the URL, the target path and the cache map it was asked under.
     */
    private static Intent reply(String action, Intent intent) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        reply.putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"));
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return reply;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
