/*
 * Drives AudioCacheService through an AudioCacheHost, both through the bound AudioCache in
 * host.cache and directly through host.service, and checks its map items and the local broadcasts
 * it sends. host.actions() lists the broadcasts in the order they were sent, and each test
 * compares that list with what it expects after host.settle has let pending work run. The last
 * test fills the map up to its default size to check which item is dropped when a new one arrives,
 * and what happens when that item's file can't be deleted.
 */
package com.melrolio.DrMylesMunroeMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://127.0.0.1:1/talk.mp3";
    private AudioCacheHost host;

    @Before
    public void setUp() {
        host = new AudioCacheHost(false);
    }

    /** Gives URL a file in the cache folder, as a finished download does. */
    private File cacheFile(String url, String fileName) throws IOException {
        // The file is created empty in the service's cache folder, and the name and keep flag are
        // set through service.cache; this sends no broadcast, which the overflow test relies on.
        File file = new File(host.cache.getCacheDirectory(), fileName);
        file.getParentFile().mkdirs();
        // createNewFile returns false if the name is already there, so each call needs a fresh
        // file name.
        assertTrue(file.createNewFile());
        host.service.cache.setFileName(url, fileName);
        host.service.cache.setKeep(url, true);
        return file;
    }

    @Test
    public void startAndBindCreatesTheChannelAndAnswers() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // The bound AudioCache is the service object itself.
        assertSame(host.service, host.cache);
        assertTrue(host.cache.getCacheDirectory().length() > 0);
        // An unknown URL is answered with the shared empty item, the same instance every time,
        // rather than with null.
        assertSame(CacheItem.empty(), host.cache.getItem(URL));
    }

    @Test
    public void itemsChangeThroughAudioCacheAndEachStatusIsBroadcast() {
        // Only setStatus and setItemStatusAt broadcast; the priority and keep changes update the
        // item silently, so exactly two STATUS_CHANGE actions are expected.
        host.cache.setStatus(URL, CacheItem.Status.QUEUED);
        host.cache.setItemStatusAt(URL, 7, CacheItem.Status.ERROR);
        host.cache.setItemPriority(URL, 3);
        host.cache.setKeep(URL, true);
        host.settle(1000);

        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:ERROR"), host.actions());
        assertEquals(URL, host.broadcasts.get(0).getStringExtra(AudioCacheHost.EXTRA + "FILE"));
        assertTrue(host.cache.hasItem(URL));
        assertEquals(CacheItem.Status.ERROR, host.cache.getItem(URL).getStatus());
        // setItemStatusAt also stores 7 as the item's index.
        assertEquals(7, host.cache.getItem(URL).getIndex());
        assertTrue(host.cache.getItem(URL).isKeep());
        // The item exists but has no file name, so it isn't cached and both its path and its name
        // are empty strings.
        assertFalse(host.cache.isCached(URL));
        assertEquals("", host.cache.getFilePath(URL));
        assertEquals("", host.cache.getFileName(URL));
    }

    @Test
    public void deleteRemovesTheFileAndReleasesTheItem() throws Exception {
        File file = cacheFile(URL, "talk.mp3");
        // The path is the cache folder joined with the stored name.
        assertEquals(file.getAbsolutePath(), host.cache.getFilePath(URL));

        // Delete sets the item back to READY and clears keep before it sends DELETED.
        host.command("delete", URL);
        host.settle(5000);

        assertFalse(file.exists());
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), host.actions());
        assertFalse(host.cache.getItem(URL).isKeep());
        assertEquals(CacheItem.Status.READY, host.cache.getItem(URL).getStatus());
    }

    @Test
    public void deleteOfAnUncachedUrlChangesNothing() throws Exception {
        host.cache.setKeep(URL, true);
        // A kept item with no file isn't deleted: deleteCachedFile returns false and keep stays
        // set.
        assertFalse(host.service.deleteCachedFile(URL));
        // A URL the map doesn't know sends nothing either.
        host.command("delete", "http://127.0.0.1:1/other.mp3");
        host.settle(1000);

        assertEquals(Collections.emptyList(), host.actions());
        assertTrue(host.cache.getItem(URL).isKeep());
    }

    @Test
    public void aFullMapDropsItsOldestItemThatIsNotKeptAndDeletesItsFile() throws Exception {
        File oldest = cacheFile(URL, "talk.mp3");
        host.cache.setKeep(URL, false);
        File kept = cacheFile("http://127.0.0.1:1/kept.mp3", "kept.mp3");
        // Counting talk, kept and stuck, the map now holds getDefaultCacheSize() - 1 items, so the
        // next new URL is the one that makes it drop an item.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 3; ++i) {
            host.cache.setItemPriority("http://127.0.0.1:1/" + i, 1);
        }
        // The newest item, but of the lowest priority, with a file that can't be deleted: a
        // folder with a file in it.
        File stuck = new File(host.cache.getCacheDirectory(), "stuck.mp3");
        assertTrue(new File(stuck, "inside").mkdirs());
        host.service.cache.setFileName("http://127.0.0.1:1/stuck.mp3", "stuck.mp3");
        host.settle(1000);
        assertEquals(Collections.emptyList(), host.actions());

        // talk is older than stuck and, unlike kept, not kept, so it goes first and its file is
        // deleted.
        host.cache.setItemPriority("http://127.0.0.1:1/full", 1);
        host.settle(1000);
        assertFalse(oldest.exists());
        assertFalse(host.cache.hasItem(URL));
        assertEquals(Collections.singletonList("DELETED"), host.actions());

        // The next drop takes stuck; its folder can't be deleted, yet the item still leaves the
        // map and an error broadcast names the path.
        host.cache.setItemPriority("http://127.0.0.1:1/last", 1);
        host.settle(1000);
        assertTrue(kept.exists());
        assertFalse(host.cache.hasItem("http://127.0.0.1:1/stuck.mp3"));
        // Index 1, because the DELETED broadcast from the first drop is the only one before it.
        Intent error = host.broadcasts.get(1);
        assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
        assertEquals("Unable to delete the file " + stuck.getAbsolutePath(), error.getStringExtra(AudioCacheHost.EXTRA + "ERROR_MESSAGE"));
    }
}
