/*
 * Runs the app's audio cache and playlist manager on files from this machine, named in the cache,
 * urls and playlist system properties, and prints every broadcast that comes back. push copies a
 * file into the app's files folder before a run, and pull copies the app's copy back out
 * afterwards. Each step starts a service with an intent and then awaits the broadcasts that end
 * it, so the steps run one after another.
 */
package com.mimenia.hamzan;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start (see README): runs the app under Robolectric on the input given as system
 * properties, and prints each broadcast that comes back.
 * <ul>
 * <li>cache: a cache file on this machine; the cache switches to it, downloads each of urls
 * (comma-separated), saves and loads it, and the file is written back.</li>
 * <li>playlist: a playlist file on this machine; the playlist manager loads it and saves it
 * again, and the file is written back.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Host host = new Host(System.out);

    @Test
    public void run() throws Exception {
        // Each part runs only when its property is set; with neither set, run only closes the
        // host.
        String cache = System.getProperty("cache");
        if (cache != null) {
            // Without urls the default is an empty string, so no download is made.
            runCache(new File(cache), System.getProperty("urls", ""));
        }
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            runPlaylist(new File(playlist));
        }
        host.close();
    }

    /**
     * Copies the file into the app's files folder, as adb push would.
     */
    private String push(File outside) throws Exception {
        // A file that does not exist is not copied, so the app starts without it, but its name is
        // still returned.
        if (outside.exists()) {
            Files.copy(outside.toPath(), host.app.getFileStreamPath(outside.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return outside.getName();
    }

    private void pull(File outside) throws Exception {
        // Throws if the app wrote no file of that name, and in that case the file on this machine
        // stays as it was.
        Files.copy(host.app.getFileStreamPath(outside.getName()).toPath(), outside.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        System.out.println("written back: " + outside);
    }

    @SuppressWarnings("unchecked")
    private void runCache(File file, String urls) throws Exception {
        String filename = push(file);
        // Starting through Host registers the service, so later intents of this run reach this
        // same instance.
        AudioCacheService service = host.start(action("START"));
        // Binding gives the AudioCacheApi used below to look up each downloaded item.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(action("START"))).getService();
        service.loadCache(filename, false);
        // Either outcome ends the wait, so the downloads go ahead even when the cache fails to
        // load.
        host.await("AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR");
        for (String url : urls.split(",")) {
            if (!url.isEmpty()) {
                host.start(action("DOWNLOAD").putExtra("com.mimenia.hamzan.extra.FROM_URI", url));
                // Waits for a download, for a note that the item is already in the cache, or for
                // an error, whichever comes first.
                host.await("AudioCache.broadcast.DOWNLOADED", "ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR");
                CacheItem item = api.getItem(url);
                System.out.println("item " + url + ": " + item.status + ", cached " + item.cached
                        + ", " + new File(item.path).length() + " bytes at " + item.path);
            }
        }
        // Saves under the pushed file's name, so pull later copies back the file that was just
        // saved.
        host.start(action("SAVE_CACHE").putExtra("com.mimenia.hamzan.extra.FILENAME", filename));
        host.await("AudioCache.broadcast.SAVED");
        // Loading again after the save must end with LOADED before the file is written back.
        host.start(action("LOAD_CACHE"));
        host.await("AudioCache.broadcast.LOADED");
        pull(file);
    }

    private Intent action(String name) {
        return AudioCacheServiceTest.action(host.app, name);
    }

    private void runPlaylist(File file) throws Exception {
        String filename = push(file);
        host.start(PlaylistManager.createLoadIntent(host.app, filename));
        // Any load outcome ends the wait, and the save below is sent whether the load succeeded or
        // not.
        host.await("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PlaylistManager.broadcast.ERROR");
        host.start(new Intent(PlaylistManager.getActionPrefix() + "action.SAVE",
                null, host.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename));
        // The file is written back only when the save succeeded; after an error the file on this
        // machine is left as it was.
        if (host.await("PLAYLIST_SAVED", "PlaylistManager.broadcast.ERROR").getAction().endsWith("SAVED")) {
            pull(file);
        }
    }
}
