/*
 * Tests how the audio cache service switches, loads, saves, merges and deletes its cache files on
 * disk, under Robolectric. Each test starts the service through a Host and drives it by direct
 * calls or start intents. It then waits for the broadcasts the service sends and reads their
 * filename extra to tell which file an event concerns. The saved helper writes a map file straight
 * to app storage, so a later load has something to read. switchToNew gives a test an empty current
 * cache by loading a file that does not exist. Files and shared preferences persist between steps
 * within a test, so the order of steps matters.
 */
package com.mimenia.hamzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new Host(null);
        // The START action creates the service. The instance is kept so tests can call it directly
        // as well as through intents.
        service = host.start(AudioCacheServiceTest.action(host.app, "START"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String filename(Intent intent) {
        return intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
    }

    /**
     * Builds a ten-slot map holding one item, marked cached, at a path under /music. It writes the
     * map to the app's file storage under filename and returns it.
     */
    private AudioCacheMap saved(String filename, String cachedUri) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(cachedUri, "/music/" + cachedUri);
        map.setCached(cachedUri, true);
        map.save(host.app.getFileStreamPath(filename));
        return map;
    }

    /**
     * Switches to a cache file that does not exist yet, which the service reports as an error.
     */
    private void switchToNew(String filename) {
        service.loadCache(filename, false);
        host.await("AudioCache.broadcast.ERROR");
    }

    @Test
    public void saveCacheWritesTheMapThatLoadsBack() throws Exception {
        switchToNew("save.cache");
        // Changing the map before the save means the save requested with ONLY_IF_CHANGED has a
        // change to write, so SAVED is expected.
        service.setItemSizeAndStatus("u", 5, CacheItem.CacheStatus.QUEUED);
        service.setItemFlag("u", true);
        host.start(AudioCacheServiceTest.action(host.app, "SAVE_CACHE")
                .putExtra("com.mimenia.hamzan.extra.FILENAME", "save.cache")
                .putExtra("com.mimenia.hamzan.extra.ONLY_IF_CHANGED", true));
        assertEquals("save.cache", filename(host.await("AudioCache.broadcast.SAVED")));
        // A non-null last foreground notification shows the saver went into the foreground while
        // writing.
        assertNotNull(shadowOf((Service) host.running.get(AudioCacheSaver.class).get()).getLastForegroundNotification());

        // Reading the file into a fresh map checks the round trip: directory, size, status and the
        // cached flag all survive. This shows setItemFlag sets the same flag that isCached reads.
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.load(host.app.getFileStreamPath("save.cache"));
        assertEquals(service.getCacheDirectory(), read.getDirectory());
        assertEquals(5, read.getItem("u").size);
        assertEquals(CacheItem.CacheStatus.QUEUED, read.getItem("u").status);
        assertTrue(read.isCached("u"));

        // no map is registered under this name
        host.start(new Intent(host.app, AudioCacheSaver.class).putExtra("com.mimenia.hamzan.extra.FILENAME", "nomap.cache"));
        // With no map registered under the filename, the error comes as the saver's own ERROR
        // action, not the service's.
        assertEquals("nomap.cache", filename(host.await("AudioCacheSaver.broadcast.ERROR")));
    }

    @Test
    public void loadCacheSwitchesToTheFileAndLoadCacheReloadsIt() throws Exception {
        saved("switch.cache", "http://h/one.mp3");
        // Loading a file that exists makes it the current cache, so its item answers through the
        // service with the path saved for it.
        service.loadCache("switch.cache", false);
        assertEquals("switch.cache", filename(host.await("AudioCache.broadcast.LOADED")));
        assertTrue(service.isCached("http://h/one.mp3"));
        assertEquals("/music/http://h/one.mp3", service.getItemPath("http://h/one.mp3"));

        saved("switch.cache", "http://h/two.mp3");
        // An empty FILENAME reloads the current file. The LOADED broadcast still names
        // switch.cache, the newly written item is added, and the item loaded before stays cached.
        host.start(AudioCacheServiceTest.action(host.app, "LOAD_CACHE").putExtra("com.mimenia.hamzan.extra.FILENAME", ""));
        assertEquals("switch.cache", filename(host.await("AudioCache.broadcast.LOADED")));
        assertTrue(service.isCached("http://h/two.mp3") && service.isCached("http://h/one.mp3"));

        saved("other.cache", "http://h/three.mp3");
        // A named file switches the current cache to it, and the LOADED broadcast names the new
        // file.
        host.start(AudioCacheServiceTest.action(host.app, "LOAD_CACHE").putExtra("com.mimenia.hamzan.extra.FILENAME", "other.cache"));
        assertEquals("other.cache", filename(host.await("AudioCache.broadcast.LOADED")));
        assertTrue(service.isCached("http://h/three.mp3"));
    }

    @Test
    public void missingGoneAndUnreadableFilesAreErrors() throws Exception {
        // A missing file brings both the loader's FILE_NOT_FOUND and the service's ERROR.
        service.loadCache("missing.cache", false);
        assertEquals("missing.cache", filename(host.await("AudioCacheLoader.broadcast.FILE_NOT_FOUND")));
        host.await("AudioCache.broadcast.ERROR");

        saved("gone.cache", "http://h/gone.mp3");
        // A notfound_ preference for the filename makes the loader report even an existing file as
        // not found.
        host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
                .putBoolean("notfound_gone.cache", true).commit();
        service.loadCache("gone.cache", false);
        assertEquals("gone.cache", filename(host.await("AudioCacheLoader.broadcast.FILE_NOT_FOUND")));
        host.await("AudioCache.broadcast.ERROR");

        try (FileWriter out = new FileWriter(host.app.getFileStreamPath("bad.cache"))) {
            // The first line reads as a directory and the second does not parse as an item. The
            // load fails, and no half-read item is left in the cache.
            out.write("/music\nnot an item\n");
        }
        service.loadCache("bad.cache", false);
        host.await("AudioCache.broadcast.ERROR");
        assertFalse(service.hasItem("not an item"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // A latch already at zero means no request to this server is held back.
        HttpServer server = AudioCacheServiceTest.serve(new CountDownLatch(0));
        try {
            switchToNew("first.cache");
            String uri = AudioCacheServiceTest.url(server, "/other.mp3");
            // The download is queued while first.cache is current, then the cache switches before
            // it ends.
            service.download(uri, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0));
            switchToNew("second.cache");
            // The finished download still fires the passed PendingIntent and is recorded in
            // first.cache's map, which stays registered under its name. It does not land in
            // second.cache, which is now current.
            assertEquals(uri, host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.mimenia.hamzan.extra.FROM_URI"));
            assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
            assertFalse(service.hasItem(uri));
            assertTrue(AudioCacheService.getCache("first.cache").isCached(uri));
            AudioCacheMap read = new AudioCacheMap(10, null);
            // The saved first.cache file also holds the item, and its path points at a real file.
            read.load(host.app.getFileStreamPath("first.cache"));
            assertTrue(read.isCached(uri));
            assertTrue(new File(read.getPath(uri)).exists());
            // the last download's end saves the dirty current cache
            assertEquals("second.cache", filename(host.await("AudioCache.broadcast.SAVED")));
        } finally {
            // Stopping with zero delay closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void mergeAndDeleteTakesAnOlderFileIntoTheCurrentCache() throws Exception {
        switchToNew("current.cache");
        service.setItemFlag("x", true);
        saved("older.cache", "y");
        // MERGE_AND_DELETE, sent straight to the loader, folds older.cache into the current cache
        // instead of switching to it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.mimenia.hamzan.extra.FILENAME", "older.cache")
                .putExtra("com.mimenia.hamzan.extra.MERGE_AND_DELETE", true));
        assertEquals("older.cache", filename(host.await("AudioCache.broadcast.LOADED")));
        assertTrue(service.isCached("x") && service.isCached("y"));
        // The current map object stays registered under its own name, and the older name leaves
        // the registry.
        assertSame(service.cache, AudioCacheService.getCache("current.cache"));
        assertNull(AudioCacheService.getCache("older.cache"));
        // The older file is deleted after the LOADED broadcast, so the test keeps running until it
        // is gone.
        host.runUntil(() -> !host.app.getFileStreamPath("older.cache").exists());
        // The older name is then marked not found, so a later load of it reports FILE_NOT_FOUND,
        // as in the test above.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_older.cache", false));
    }
}
