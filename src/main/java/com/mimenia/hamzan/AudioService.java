package com.mimenia.hamzan;

/**
 * The playing side's hooks that the playlist manager calls: they keep the playlist that the
 * player plays in step with the manager. Media playback itself is not part of this build.
 */
public final class AudioService {
    /**
     * The playlist being played; null means the manager's current playlist.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The old playlist is dropped; the expanded one, which becomes the manager's current
     * playlist, takes its place.
     */
    static void onPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }
}
