/*
 * Checks AudioCacheMap on its own, with no service running: how it picks a file name for a URL,
 * how merge combines two maps item by item, and how write and read round-trip a map file while
 * refusing malformed lines. JUnit builds a new instance for each test, so each test starts with
 * its own empty map of size 10.
 */
package com.melrolio.DrMylesMunroeMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final AudioCacheMap map = new AudioCacheMap(10, null);

    @Test
    public void createdNamesKeepTheExtensionAndAvoidUsedNames() throws IOException {
        // The name is the last path segment without the query; nothing is on disk or in the map
        // yet, so talk.mp3 is free.
        assertEquals("talk.mp3", map.createFileName("http://127.0.0.1/a/talk.mp3?x=1"));
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "talk.mp3").createNewFile());
        // Now talk.mp3 is taken on disk and talk-1.mp3 is taken by another URL in the map, so a
        // third talk.mp3 has to count up to talk-2.mp3.
        map.setFileName("http://127.0.0.1/b/talk.mp3", "talk-1.mp3");

        assertEquals("talk-2.mp3", map.createFileName("http://127.0.0.1/c/talk.mp3"));
        // A URL that already has a name in the map gets that name back rather than a new one.
        assertEquals("talk-1.mp3", map.createFileName("http://127.0.0.1/b/talk.mp3"));
        // With no last segment to use, the fallback name is audio.
        assertEquals("audio", map.createFileName("http://127.0.0.1/"));
    }

    @Test
    public void mergeTakesTheOtherItemUnlessOnlyThisOneHasAFile() {
        AudioCacheMap other = new AudioCacheMap(10, null);
        // Four keys cover the cases: both maps have a file name, only this map has one, neither
        // has one, and only the other map knows the key.
        map.setFileName("both files", "mine.mp3");
        other.setFileName("both files", "theirs.mp3");
        map.setFileName("only mine", "mine2.mp3");
        other.setStatus("only mine", CacheItem.Status.ERROR);
        map.setStatus("neither", CacheItem.Status.READY);
        other.setStatus("neither", CacheItem.Status.QUEUED);
        other.setKeep("new", true);

        map.merge(other);

        assertEquals("theirs.mp3", map.getFileName("both files"));
        assertEquals("mine2.mp3", map.getFileName("only mine"));
        assertEquals(CacheItem.Status.QUEUED, map.getItem("neither").getStatus());
        assertTrue(map.getItem("new").isKeep());
    }

    @Test
    public void aWrittenMapReadsBackAndAnythingElseIsRefused() throws IOException {
        File file = File.createTempFile("map", "");
        map.setFileName("http://127.0.0.1/talk.mp3", "talk.mp3");
        map.setStatus("http://127.0.0.1/talk.mp3", CacheItem.Status.DOWNLOADED);
        map.setKeep("http://127.0.0.1/talk.mp3", true);
        map.write(file);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(file);
        assertEquals("talk.mp3", read.getFileName("http://127.0.0.1/talk.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("http://127.0.0.1/talk.mp3").getStatus());
        assertTrue(read.getItem("http://127.0.0.1/talk.mp3").isKeep());

        // Each text must be refused with a non-empty message: a line that isn't tab-separated
        // fields, a status name the map rejects, and a last field that isn't a number.
        for (String text : new String[] {"not a map\n", "k\tf\tLOST\ttrue\t0\n", "k\tf\tREADY\ttrue\tx\n"}) {
            Files.write(file.toPath(), text.getBytes("UTF-8"));
            try {
                new AudioCacheMap(10, null).read(file);
                fail(text);
            } catch (IOException expected) {
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }
}
