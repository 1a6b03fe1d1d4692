/*
 * Checks a download that finishes after the service has switched to another map. The finished item
 * must be written into the map the download started under, while the map switched to stays without
 * it. The slow served file gives the test time to load map b while the download for map a is still
 * running.
 */
package com.melrolio.DrMylesMunroeMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final TestServer server;
    private AudioCacheHost host;
    private String url;

    public UpdaterTest() throws Exception {
        server = new TestServer();
    }

    @Before
    public void setUp() {
        host = new AudioCacheHost(false);
        // 50000 bytes is four chunks with a 300 ms pause after each, about 1.2 seconds in all.
        url = server.serve("/slow.mp3", "audio/mpeg", TestServer.bytes(50000), 300);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads map a, starts a slow download with autoplay, and switches to map b before it ends. */
    private void downloadWhileSwitching() throws Exception {
        host.command("load", "a");
        host.settle(5000);
        host.command("play", url);
        // Map b is loaded only once DOWNLOADING has been broadcast, so the switch lands partway
        // through the download.
        host.settleUntil(() -> host.actions().contains("DOWNLOADING"), 10000);
        host.command("load", "b");
        host.settle(20000);
    }

    @Test
    public void aDownloadEndingUnderAnotherMapIsRecordedInItsMap() throws Exception {
        downloadWhileSwitching();

        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("a").toPath()), "UTF-8");
        // Map a's file on disk records the item as downloaded and kept, and autoplay still played
        // it exactly once.
        assertTrue(saved.contains(url + "\tslow.mp3\tDOWNLOADED\ttrue"));
        assertTrue(host.actions().contains("DOWNLOADED"));
        assertEquals(Collections.singletonList(url), host.played);
        assertFalse(host.isForeground());
        // The current map is b, which doesn't hold the URL.
        assertFalse(host.cache.hasItem(url));

        // Loading a again brings the item back together with its file.
        host.command("load", "a");
        host.settle(5000);
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(url).getStatus());
        assertTrue(new File(host.cache.getFilePath(url)).exists());
    }

    @Test
    public void aMapFileThatCantBeWrittenStillLeavesTheForeground() throws Exception {
        // A folder at map a's path means a's file can't be written.
        assertTrue(new File(host.app.getFileStreamPath("a"), "inside").mkdirs());
        downloadWhileSwitching();

        // No DOWNLOADED is broadcast in that case, but the service still leaves the foreground.
        assertFalse(host.actions().contains("DOWNLOADED"));
        assertFalse(host.isForeground());
    }
}
