/*
 * Tests the cache map on its own, without the service: eviction past its capacity, how file paths
 * are made and mapped back to URIs, and merging one map into another. The second constructor
 * argument receives each eviction as URI, path and success. It is null where a test does not need
 * it.
 */
package com.mimenia.hamzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void pastCapacityTheEldestItemLeavesAndItsFileIsDeleted() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity is two. The listener records each evicted URI with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
        // The map's directory may not exist yet, and the file created below needs it.
        new File(map.getDirectory()).mkdirs();
        String first = map.createPath("http://h/first.mp3");
        assertTrue(new File(first).createNewFile());
        map.setPath("http://h/first.mp3", first);
        // Setting a status alone adds an item, so the map now holds two and nothing has been
        // evicted.
        map.setStatus("http://h/second.mp3", CacheItem.CacheStatus.QUEUED);
        assertTrue(deleted.isEmpty());

        // A third item pushes the count past two. The eldest, first, leaves and its file is
        // deleted with success true, while second stays.
        map.setCached("http://h/third.mp3", true);
        assertEquals("[http://h/first.mp3 true]", deleted.toString());
        assertFalse(new File(first).exists());
        assertFalse(map.hasItem("http://h/first.mp3"));
        assertTrue(map.hasItem("http://h/second.mp3") && map.isCached("http://h/third.mp3"));
    }

    @Test
    public void getKeyFindsThePathsUriAndCreatePathAvoidsTakenPaths() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // createPath takes the URI's last path segment without the query, song.mp3, inside the
        // map's directory.
        String path = map.createPath("http://h/x/song.mp3?a=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), path);
        map.setPath("http://h/x/song.mp3?a=1", path);
        assertEquals("http://h/x/song.mp3?a=1", map.getKey(path));
        // A path that no item uses maps back to the empty string rather than null.
        assertEquals("", map.getKey("/nowhere"));
        // song.mp3 is already taken, so a different URI with the same last segment gets the prefix
        // 1_.
        assertEquals(new File(map.getDirectory(), "1_song.mp3").getPath(), map.createPath("http://h/y/song.mp3"));
    }

    @Test
    public void mergeTakesTheOtherMapsItemsOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setPath("u1", "/old/1");
        map.setPath("u2", "/old/2");
        other.setPath("u2", "/new/2");
        other.setCached("u3", true);
        // The other map's items are copied in. u2 takes the other map's path, u1, found only here,
        // is kept, and u3 is added as cached.
        map.merge(other);
        assertEquals("/old/1", map.getPath("u1"));
        assertEquals("/new/2", map.getPath("u2"));
        assertTrue(map.isCached("u3"));
    }
}
