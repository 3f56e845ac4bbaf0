/*
 * Holds a static reference to the playlist being played. PlaylistManager replaces it as a whole
 * each time a load or an expansion finishes, and volatile lets other threads see the newest one.
 */
package com.mimenia.hamzan;

/**
 * The playing side's hooks that the playlist manager calls: they keep the playlist that the
 * player plays in step with the manager. Media playback itself is not part of this build.
 */
public final class AudioService {
    /**
     * The playlist being played.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
