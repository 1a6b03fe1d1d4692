/*
 * Runs real downloads against a local TestServer and checks the cache's files, items, local
 * broadcasts, foreground state and download notification. Each test serves its bodies, sends
 * commands through the host, and waits with settle or settleUntil before asserting. JUnit builds a
 * new instance for each test, so each test gets its own server on its own port, and tearDown stops
 * it.
 */
package com.melrolio.DrMylesMunroeMessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final TestServer server;
    private AudioCacheHost host;

    public DownloadTest() throws Exception {
        server = new TestServer();
    }

    @Before
    public void setUp() {
        host = new AudioCacheHost(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void twoDownloadsLandInTheCacheAndTheMapIsSaved() throws Exception {
        // The bytes are random but seeded by size, so what lands in the cache can be compared byte
        // for byte with what was served.
        byte[] first = TestServer.bytes(40000);
        byte[] second = TestServer.bytes(30000);
        String firstUrl = server.serve("/one.mp3", "audio/mpeg", first, 0);
        String secondUrl = server.serve("/two.mp3", "audio/mpeg", second, 0);

        // Loading talks first gives the map a name, so the saved map can be read back afterwards
        // from the file talks.
        host.command("load", "talks");
        host.settle(5000);
        host.command("download", firstUrl);
        // Both commands go in back to back; each URL must still get its own QUEUED, DOWNLOADING,
        // DOWNLOADED sequence.
        host.command("download", secondUrl);
        host.settle(20000);

        for (String url : Arrays.asList(firstUrl, secondUrl)) {
            assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(url).getStatus());
            assertTrue(host.cache.getItem(url).isKeep());
            // The file path is the cache folder, a slash, and the file name.
            assertTrue(host.cache.getFilePath(url).startsWith(host.cache.getCacheDirectory() + "/"));
        }
        assertArrayEquals(first, Files.readAllBytes(new File(host.cache.getFilePath(firstUrl)).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(host.cache.getFilePath(secondUrl)).toPath()));
        for (String url : Arrays.asList(firstUrl, secondUrl)) {
            List<String> statuses = new ArrayList<>();
            List<String> downloads = new ArrayList<>();
            // Status broadcasts carry the URL in FILE and download broadcasts carry it in
            // FROM_URI, so each URL's two sequences are picked out of the mixed stream.
            for (Intent intent : host.broadcasts) {
                if (url.equals(intent.getStringExtra(AudioCacheHost.EXTRA + "FILE"))) {
                    statuses.add(intent.getStringExtra(AudioCacheHost.EXTRA + "STATUS"));
                }
                if (url.equals(intent.getStringExtra(AudioCacheHost.EXTRA + "FROM_URI"))) {
                    downloads.add(AudioCacheHost.shortName(intent.getAction()));
                }
            }
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
            assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), downloads);
        }
        assertEquals("SAVED", host.actions().get(host.actions().size() - 1));
        assertFalse(host.isForeground());
        // The map file is tab-separated text, with URL, file name, status and keep flag as its
        // first fields.
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("talks").toPath()), "UTF-8");
        assertTrue(saved.contains(firstUrl + "\tone.mp3\tDOWNLOADED\ttrue"));
        assertTrue(saved.contains(secondUrl + "\ttwo.mp3\tDOWNLOADED\ttrue"));
    }

    @Test
    public void theSameUrlAgainIsAlreadyInCacheAndLeavesTheForeground() throws Exception {
        String url = server.serve("/one.mp3", "audio/mpeg", TestServer.bytes(1000), 0);
        host.command("download", url);
        host.settle(10000);
        // Clearing drops the first download's broadcasts, so the second request's broadcasts are
        // at the front of the list.
        host.broadcasts.clear();

        host.command("download", url);
        host.settle(5000);

        // A URL whose file is already cached is set back to READY and answered with
        // ALREADY_IN_CACHE; subList leaves any later broadcasts unchecked.
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), host.actions().subList(0, 2));
        assertFalse(host.isForeground());
    }

    @Test
    public void refusedRepliesEndInErrorWithTheirMessageAndKeepNoFile() throws Exception {
        // Two URLs that must both be refused: a 200 reply with an HTML type, and a path the server
        // never serves, which gets a 404.
        String page = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), 0);
        String missing = server.url("/missing.mp3");

        for (String url : Arrays.asList(page, missing)) {
            host.command("download", url);
            host.settle(10000);
            assertEquals(CacheItem.Status.ERROR, host.cache.getItem(url).getStatus());
            // No file is left at the item's path after the refusal.
            assertFalse(new File(host.cache.getFilePath(url)).exists());
        }
        assertFalse(host.isForeground());
        int errors = 0;
        for (Intent intent : host.broadcasts) {
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                // The errors arrive in the order the URLs were tried, and each message contains
                // its URL.
                String url = (errors++ == 0) ? page : missing;
                assertEquals(url, intent.getStringExtra(AudioCacheHost.EXTRA + "FILE"));
                assertTrue(intent.getStringExtra(AudioCacheHost.EXTRA + "ERROR_MESSAGE").contains(url));
            }
        }
        assertEquals(2, errors);

        // An empty URL is refused at once and doesn't put the service in the foreground.
        assertFalse(host.service.download("", false, false, null));
        assertFalse(host.isForeground());
    }

    @Test
    public void autoplayIsSentOnceTheFileIsThere() throws Exception {
        String url = server.serve("/one.mp3", "audio/mpeg", TestServer.bytes(1000), 0);
        // play downloads the file and then asks for playback once; host.played records each URL
        // that was played.
        host.command("play", url);
        host.settle(10000);

        assertEquals(Collections.singletonList(url), host.played);
        assertTrue(new File(host.cache.getFilePath(url)).exists());
    }

    @Test
    public void stoppingTheDownloaderCancelsAndRemovesThePartialFile() throws Exception {
        // 200000 bytes at 16384 a chunk is 13 chunks with a 300 ms pause after each, about 4
        // seconds, which leaves time to stop the download partway through.
        String url = server.serve("/slow.mp3", "audio/mpeg", TestServer.bytes(200000), 300);
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.command("download", url);
        // Waits until the download notification shows the file name, so the stop is sent while the
        // download is running.
        host.settleUntil(() -> shadowOf(manager).getNotification(R.id.audio_download_notification) != null
                && "slow.mp3".equals(text(shadowOf(manager).getNotification(R.id.audio_download_notification))), 10000);
        assertEquals("slow.mp3", text(shadowOf(manager).getNotification(R.id.audio_download_notification)));
        assertTrue(host.isForeground());

        // Stopping the downloader service cancels the item and deletes its partial file.
        host.command("stop", "FileDownloader");
        host.settle(10000);

        assertEquals(CacheItem.Status.CANCELLED, host.cache.getItem(url).getStatus());
        assertFalse(new File(host.cache.getFilePath(url)).exists());
        assertFalse(host.isForeground());
    }

    /**
     * If EXTRA_TEXT is absent, String.valueOf gives the text null rather than throwing.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
