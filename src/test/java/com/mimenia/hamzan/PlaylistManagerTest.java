/*
 * Drives PlaylistManager through Host with intents and checks its broadcasts, the current playlist
 * and the status it records. Every test starts with a new Host and no current playlist, and write
 * puts a tab-separated playlist file in the app's files folder. The tests cover loading a good
 * file; rejecting missing, stale, future-dated and malformed files; expanding a playlist from
 * string-array resources; saving; and cancelling a blocked load together with the expansion queued
 * behind it.
 */
package com.mimenia.hamzan;

import static com.mimenia.hamzan.PlaylistManager.createLoadIntent;
import static com.mimenia.hamzan.PlaylistManager.getActionPrefix;
import static com.mimenia.hamzan.PlaylistManager.getCurrentPlaylist;
import static com.mimenia.hamzan.PlaylistManager.isExpanding;
import static com.mimenia.hamzan.PlaylistManager.isLoadingOrExpanding;
import static com.mimenia.hamzan.PlaylistManager.isSavingOrExpanding;
import static com.mimenia.hamzan.PlaylistManager.readStatus;
import static com.mimenia.hamzan.PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix followed by a name, such as STATUS, FILENAME or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.mimenia.hamzan.PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host(null);
        // The current playlist is held statically and outlives a test, so clearing it keeps one
        // test's playlist out of the next.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Unregisters the receiver, because LocalBroadcastManager lives on after the test, and
        // destroys the services it ran.
        host.close();
    }

    /**
     * Builds an explicit intent for PlaylistManager whose action is the prefix, then "action.",
     * then the name, for example "action.SAVE".
     */
    private Intent action(String name) {
        return new Intent(getActionPrefix() + "action." + name,
                null, host.app, PlaylistManager.class);
    }

    private void write(String filename, long timestamp) throws Exception {
        try (FileWriter out = new FileWriter(host.app.getFileStreamPath(filename))) {
            // Each header line is a key, a tab and a value, with the timestamp first; each track
            // line holds four tab-separated fields, the last being the type that the tests read
            // back as "music" or "speech".
            out.write("timestamp\t" + timestamp + "\nid\tmorning\nmetadata\tMorning mix\ndetails\td\n"
                    + "options\to\nsettings\ts\nextras\te\n"
                    + "track\thttp://h/a.mp3\tA\tFirst\tmusic\ntrack\thttp://h/b.mp3\tB\tSecond\tspeech\n");
        }
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Playlist load(String filename) {
        host.start(createLoadIntent(host.app, filename));
        // The ending "PLAYLIST_LOADED" does not match "PLAYLIST_NOT_LOADED", so a failed load
        // leaves this call waiting until Host's ten-second limit.
        Intent loaded = host.await("PLAYLIST_LOADED");
        assertEquals(filename, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("morning", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        return getCurrentPlaylist();
    }

    private Intent loadWithMaxAge(String filename, long maxAge) {
        // Unlike createLoadIntent, this intent sets a maximum age, which the stale cases below
        // depend on.
        host.start(action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return host.await("broadcast.PLAYLIST_NOT_LOADED");
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrent() throws Exception {
        // A timestamp of 1000 is long past, yet the load below succeeds, so a load from
        // createLoadIntent does not reject this file by age.
        write("old.playlist", 1000);
        Playlist playlist = load("old.playlist");
        assertEquals("Morning mix", playlist.metadata);
        assertEquals("e", playlist.extras);
        assertEquals(2, playlist.tracks.size());
        assertEquals("speech", playlist.tracks.get(1).type);
        // The same object is handed to AudioService, not a copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
    }

    @Test
    public void loadRejectsMissingStaleFutureAndUnreadableFiles() throws Exception {
        assertEquals("NOT_FOUND", status(loadWithMaxAge("missing.playlist", 0)));
        // Written 60000 ms ago with a maximum age of 30000 ms: 60000 > 30000, so the file is
        // STALE.
        write("day.playlist", System.currentTimeMillis() - 60000);
        assertEquals("STALE", status(loadWithMaxAge("day.playlist", 30000)));
        // Dated 60000 ms ahead, the file is still STALE under a one-hour maximum age, so a
        // timestamp in the future fails however large the limit is.
        write("future.playlist", System.currentTimeMillis() + 60000);
        assertEquals("STALE", status(loadWithMaxAge("future.playlist", 3600000)));
        try (FileWriter out = new FileWriter(host.app.getFileStreamPath("bad.playlist"))) {
            out.write("id\tx\nnot a playlist line\n");
        }
        // Only the broadcast is taken here; what matters is that a malformed line leaves no
        // current playlist.
        loadWithMaxAge("bad.playlist", 0);
        assertNull(getCurrentPlaylist());

        host.start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", status(host.await("broadcast.ERROR")));
    }

    @Test
    public void expandGivesATrackPerEntryKeepingTheTextsAndSaves() throws Exception {
        // setUp cleared the current playlist, so expanding has nothing to expand and reports
        // ERROR_EXPANDING.
        host.start(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", status(host.await("broadcast.ERROR")));

        write("x.playlist", 1000);
        Playlist old = load("x.playlist");
        // The four resource ids give parallel string arrays of files, titles, descriptions and
        // track types, one entry per track; SAVE_AFTER_EXPANDING asks for a save to FILENAME once
        // expansion is done.
        host.start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("morning", host.await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.playlist", host.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[0], expanded.tracks.get(0).file);
        assertEquals(host.app.getResources().getStringArray(android.R.array.phoneTypes)[0], expanded.tracks.get(0).title);
        // Expansion replaces only the tracks; the id and every header text come from the loaded
        // playlist.
        assertArrayEquals(new String[] {old.id, old.metadata, old.details, old.options, old.settings, old.extras},
                new String[] {expanded.id, expanded.metadata, expanded.details, expanded.options, expanded.settings, expanded.extras});
        assertSame(expanded, AudioService.playlist);

        // load also checks that the id is "morning", so this reload shows that the saved file kept
        // both the id and every expanded track.
        assertEquals(files.length, load("expanded.playlist").tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhyNot() throws Exception {
        // No playlist is loaded yet, so saving fails even though a filename is given.
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertEquals("ERROR_SAVING", status(host.await("broadcast.ERROR")));

        write("in.playlist", 1000);
        Playlist playlist = load("in.playlist");
        // With a playlist loaded but no FILENAME extra, saving still fails; the loaded file's name
        // is not used.
        host.start(action("SAVE"));
        assertEquals("ERROR_SAVING", status(host.await("broadcast.ERROR")));
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "out.playlist"));
        assertEquals("out.playlist", host.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Once the save is reported, the recorded status no longer shows saving or expanding.
        assertFalse(isSavingOrExpanding(host.app));

        // Reading the saved file back must give the same tracks and texts that were written.
        Playlist again = load("out.playlist");
        assertEquals(playlist.tracks.size(), again.tracks.size());
        assertEquals(playlist.tracks.get(1).file, again.tracks.get(1).file);
        assertEquals(playlist.extras, again.extras);
    }

    @Test
    public void cancelEndsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        write("first.playlist", 1000);
        load("first.playlist");
        // a pipe holds the loader in load() until the test writes to it
        File pipe = host.app.getFileStreamPath("pipe.playlist");
        // Needs mkfifo on the machine running the test; an exit status of 0 means the pipe was
        // made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.start(createLoadIntent(host.app, "pipe.playlist"));
        // This expansion is queued behind the load, which stays blocked on the pipe.
        host.start(action("EXPAND"));
        // LOADING shows that the loader has reached the pipe and is waiting on it.
        host.runUntil(() -> readStatus(host.app) == PlaylistStatus.LOADING);
        assertTrue(isLoadingOrExpanding(host.app));
        // The expansion is queued but has not started.
        assertFalse(isExpanding(host.app));

        // Cancel arrives first; the write then releases the loader, which must report the
        // cancellation instead of loading the piped playlist.
        host.start(action("CANCEL"));
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("id\tpiped\n".getBytes());
        }
        assertEquals("CANCELLED_LOADING", status(host.await("broadcast.ERROR")));
        assertEquals("CANCELLED_EXPANDING", status(host.await("broadcast.ERROR")));
        // Neither the cancelled load nor the cancelled expansion changes the playlist that was
        // current before.
        assertEquals("morning", getCurrentPlaylist().id);
    }
}
