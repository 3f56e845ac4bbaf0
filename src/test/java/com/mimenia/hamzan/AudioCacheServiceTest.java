/*
 * Tests the audio cache service's downloads, deletes and bound API against a local HTTP server,
 * under Robolectric. Each test starts the service with a START intent and binds to it for the
 * AudioCacheApi. It then drives the service by action intents or through that API, waiting on the
 * broadcasts the service sends. Requests under /held/ block on a latch, so a test can keep one
 * download running while it checks what the service shows meanwhile, then release it. The static
 * helpers are also used by AudioCacheFilesTest.
 */
package com.mimenia.hamzan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The server sends these bytes for every non-page path. Tests compare the cached file to them
     * and the notification's progress maximum to their length.
     */
    static final byte[] AUDIO = "ID3 not really audio, but served as audio/mpeg".getBytes();
    private HttpServer server;
    /**
     * Held requests wait on this until a test counts it down. setUp hands it to serve.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    Host host;
    AudioCacheService service;
    AudioCacheApi api;

    /**
     * Serves AUDIO as audio/mpeg and a page as text/html on 127.0.0.1; a path under /held/ only
     * once release is counted down.
     */
    static HttpServer serve(CountDownLatch release) throws Exception {
        // Port zero picks a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/held/")) {
                try {
                    // After ten seconds the response goes out anyway, so a test that never
                    // releases does not hang the server thread.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interrupt is wrapped to leave
                    // it.
                    throw new IOException(e);
                }
            }
            // Only a path ending in .html gets a page, which lets a test check that the service
            // rejects content that is not audio.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body length is sent up front, so the response carries a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent action(Context context, String name) {
        // Targets the service explicitly; callers pass only the suffix of the action name.
        return new Intent("com.mimenia.hamzan.AudioCache.action." + name, null, context, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        server = serve(release);
        host = new Host(null);
        service = host.start(action(host.app, "START"));
        // onBind returns a ServiceBinder in this process, so its getService gives the API object
        // itself. The cast is unchecked, hence the suppressed warning.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /**
     * Starts a DOWNLOAD with autoplay on and a PendingIntent that broadcasts test.PLAY. It returns
     * the URI so calls can be nested in assignments.
     */
    String download(String uri) {
        Intent intent = action(host.app, "DOWNLOAD").putExtra("com.mimenia.hamzan.extra.FROM_URI", uri)
                .putExtra("com.mimenia.hamzan.extra.AUTOPLAY", true)
                .putExtra("com.mimenia.hamzan.extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0));
        host.start(intent);
        return uri;
    }

    @Test
    public void downloadCachesTheServedBytesAndAnswersAlreadyInCacheAfter() throws Exception {
        String uri = download(url(server, "/music/song.mp3"));
        // The held download stays blocked until release, so only the first one can finish before
        // the checks below.
        String held = download(url(server, "/held/later.mp3"));
        Intent downloading = host.await("AudioCache.broadcast.DOWNLOADING");
        Intent downloaded = host.await("AudioCache.broadcast.DOWNLOADED");
        List<String> statuses = new ArrayList<>();
        // Collects, in arrival order, the status changes whose FILE extra is the first URI.
        for (Intent change : host.received) {
            if (uri.equals(change.getStringExtra("com.mimenia.hamzan.extra.FILE"))) {
                statuses.add(change.getStringExtra("com.mimenia.hamzan.extra.STATUS"));
            }
        }
        // The first download passes through QUEUED, DOWNLOADING and DOWNLOADED in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        String path = downloaded.getStringExtra("com.mimenia.hamzan.extra.TO_PATH");
        assertEquals(uri, downloaded.getStringExtra("com.mimenia.hamzan.extra.FROM_URI"));
        assertEquals(uri, downloading.getStringExtra("com.mimenia.hamzan.extra.FROM_URI"));
        assertEquals(path, downloading.getStringExtra("com.mimenia.hamzan.extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The file takes the URI's last segment as its name, inside the cache directory.
        assertEquals(new File(api.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // while the held download runs, the notification shows the first one's progress
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress maximum equals the byte count the server sent for the first file.
        assertEquals(AUDIO.length, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("song.mp3", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Releasing the latch lets the held request answer, so its download ends before teardown.
        release.countDown();
        assertEquals(held, host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.mimenia.hamzan.extra.FROM_URI"));

        // the binder reads the map that the download filled
        assertTrue(api.isCached(uri));
        assertEquals(path, api.getItemPath(uri));
        assertEquals(uri, api.getItemKey(path));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getItem(uri).status);

        // Queueing a URI that is already cached is accepted, but it answers ALREADY_IN_CACHE with
        // the existing path instead of downloading again.
        assertTrue(api.queueDownload(uri));
        assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra("com.mimenia.hamzan.extra.TO_PATH"));
        // The item moves to READY. With no download left, the service has also left the
        // foreground.
        assertEquals(CacheItem.CacheStatus.READY, api.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerEndsInErrorNotInTheCache() {
        String uri = download(url(server, "/index.html"));
        // An answer typed text/html is refused. The ERROR broadcast names a file, the item ends in
        // ERROR and is not cached, and no file is left at its path.
        assertNotNull(host.await("AudioCache.broadcast.ERROR").getStringExtra("com.mimenia.hamzan.extra.FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(uri).status);
        assertFalse(api.isCached(uri));
        assertFalse(new File(api.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyItCannot() throws Exception {
        String uri = download(url(server, "/a.mp3"));
        String path = host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.mimenia.hamzan.extra.TO_PATH");
        // A DELETE by URI removes the file, broadcasts its path and clears the cached flag.
        host.start(action(host.app, "DELETE").putExtra("com.mimenia.hamzan.extra.FROM_URI", uri));
        assertEquals(path, host.await("DELETED").getStringExtra("com.mimenia.hamzan.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(uri));

        // a non-empty folder at the item's path can't be deleted
        download(uri);
        path = host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.mimenia.hamzan.extra.TO_PATH");
        new File(path).delete();
        assertTrue(new File(path, "inside").mkdirs());
        // The request itself is accepted. The failure arrives later as an ERROR carrying the
        // formatted message with the path, and the item stays cached.
        assertTrue(api.deleteItem(uri));
        assertEquals(service.getString(R.string.unable_to_delete_file, path),
                host.await("AudioCache.broadcast.ERROR").getStringExtra("com.mimenia.hamzan.extra.ERROR_MESSAGE"));
        assertTrue(api.isCached(uri));

        // a delete that ends after the service is gone
        new File(path, "inside").delete();
        assertTrue(api.deleteItem(uri));
        // Destroying the service right after the request checks that the delete already under way
        // still completes and broadcasts DELETED.
        host.running.remove(AudioCacheService.class).destroy();
        assertEquals(path, host.await("DELETED").getStringExtra("com.mimenia.hamzan.extra.TO_PATH"));
    }

    @Test
    public void binderSettersChangeTheServicesMap() {
        String uri = "http://127.0.0.1/set.mp3";
        assertFalse(api.hasItem(uri));
        // Setting size and status on an unknown URI adds the item and broadcasts STATUS_CHANGE
        // with the new status.
        api.setItemSizeAndStatus(uri, 7, CacheItem.CacheStatus.QUEUED);
        assertEquals("QUEUED", host.await("STATUS_CHANGE").getStringExtra("com.mimenia.hamzan.extra.STATUS"));
        api.setItemSize(uri, 9);
        api.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);
        api.setItemFlag(uri, true);
        // Reading the service's own map shows that the binder setters changed that same map, the
        // later size 9 replacing 7.
        CacheItem item = service.cache.getItem(uri);
        assertEquals(9, item.size);
        assertEquals(CacheItem.CacheStatus.CANCELLED, item.status);
        assertTrue(api.hasItem(uri) && item.cached);
    }
}
