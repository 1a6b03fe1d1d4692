/*
 * Checks how the service loads, saves and merges named map files in the app's file folder,
 * including loads asked for while another load or a save is still in flight. Each test has its own
 * TestServer serving two files. The run helper sends command and value pairs, letting each one
 * settle for up to ten seconds before the next.
 */
package com.melrolio.DrMylesMunroeMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapFileTest {
    private final TestServer server;
    private AudioCacheHost host;
    private String firstUrl;
    private String secondUrl;

    public MapFileTest() throws Exception {
        server = new TestServer();
    }

    @Before
    public void setUp() {
        host = new AudioCacheHost(false);
        firstUrl = server.serve("/one.mp3", "audio/mpeg", TestServer.bytes(20000), 0);
        secondUrl = server.serve("/two.mp3", "audio/mpeg", TestServer.bytes(10000), 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * commands must come in name, value pairs.
     */
    private void run(String... commands) throws Exception {
        for (int i = 0; i < commands.length; i += 2) {
            host.command(commands[i], commands[i + 1]);
            host.settle(10000);
        }
    }

    @Test
    public void aSavedMapLoadsBackInANewProcess() throws Exception {
        run("load", "talks", "download", firstUrl, "download", secondUrl, "save", "");
        assertEquals("SAVED", host.actions().get(host.actions().size() - 1));

        // After restart the map starts empty, as it would in a new process.
        host.restart();
        assertFalse(host.cache.hasItem(firstUrl));
        run("load", "talks");

        assertTrue(host.actions().contains("LOADED"));
        for (String url : Arrays.asList(firstUrl, secondUrl)) {
            assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(url).getStatus());
            assertTrue(host.cache.getItem(url).isKeep());
            assertTrue(new File(host.cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void saveNeedsANameAndOnlyIfChangedWaitsForAChange() throws Exception {
        // With no name, save does nothing, and save-if-changed does nothing while nothing has
        // changed: no service is started and nothing is broadcast.
        run("save", "", "save-if-changed", "talks");
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
        assertEquals(Collections.emptyList(), host.actions());

        // One status change counts as a change, so the next save-if-changed writes the map.
        host.cache.setStatus(firstUrl, CacheItem.Status.QUEUED);
        run("save-if-changed", "talks");
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "SAVED"), host.actions());
    }

    @Test
    public void aMissingMapIsAnErrorAndCanBeLoadedAgain() throws Exception {
        // A name with no map file gives ERROR.
        run("load", "never");
        assertEquals(Collections.singletonList("ERROR"), host.actions());

        // After that failure, a direct loadFile for the same name still starts the loader service.
        host.service.loadFile("never");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aKeyWhoseLoadEndedAfterASwitchAwayCanBeLoadedAgain() throws Exception {
        // Map a exists as an empty file and map b doesn't; the loads of a and b are then sent back
        // to back, so a's load ends after the service has moved on to b, and a must still be
        // loadable afterwards.
        assertTrue(host.app.getFileStreamPath("a").createNewFile());
        run("load", "b");
        for (String name : Arrays.asList("a", "b")) {
            host.service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, name), 0, 1);
        }
        host.settle(10000);

        host.service.loadFile("a");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLoadAskedForDuringASaveStartsAfterSaved() throws Exception {
        // A load that arrives while the save runs is held back, so the saver is the only service
        // started.
        host.service.saveCache("talks");
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "other");
        host.service.onStartCommand(load, 0, 1);
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
        }

        host.settle(10000);
        // The held load of other runs after SAVED and fails, because no map file named other
        // exists.
        assertEquals(Arrays.asList("SAVED", "ERROR"), host.actions());
    }

    @Test
    public void mergingAnOldMapFoldsItInAndDeletesItsFile() throws Exception {
        // Map old gets the first file and is saved; map talks is then loaded and gets the second
        // file.
        run("load", "old", "download", firstUrl, "save", "", "load", "talks", "download", secondUrl);
        host.broadcasts.clear();
        // merge folds old's items into talks, broadcasts LOADED and deletes old's file.
        run("merge", "old");

        assertEquals(Collections.singletonList("LOADED"), host.actions());
        assertTrue(host.cache.isCached(firstUrl));
        assertTrue(host.cache.isCached(secondUrl));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));

        // A second merge of the now missing map sends no broadcast, since the list still holds
        // only the first LOADED, and it leaves the items alone.
        run("merge", "old");
        assertEquals(Collections.singletonList("LOADED"), host.actions());
        assertTrue(host.cache.isCached(firstUrl));
    }
}
