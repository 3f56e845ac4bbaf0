/*
 * Holds a playlist in memory and provides two helpers that produce one. PlaylistLoader reads the
 * tab-separated file into its own Playlist and can write one back, and PlaylistExpander builds a
 * Playlist from parallel string arrays. Each helper has a volatile state that another thread may
 * set to CANCELLED. Their loops check it before each step and stop early, keeping what they
 * already added. The constructor that takes a loader copies the loader's result into a separate
 * Playlist object.
 */
package com.mimenia.hamzan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its id and texts. Its file, in the app's files folder, holds one value a
 * line: a name, a tab and the value. The names are timestamp, id, metadata, details, options,
 * settings and extras, each optional, and track, once per track in order, whose value is the
 * file, title, description and track type, separated by tabs.
 */
public class Playlist {
    /**
     * Immutable: each field is a final string set once in the constructor.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id = "";
    public String metadata = "";
    public String details = "";
    public String options = "";
    public String settings = "";
    public String extras = "";
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so a Playlist comes only from a loader, from an expander or from a loader's result.
     */
    private Playlist() {
    }

    /**
     * The playlist that loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies the fields and the track list. The Track objects are shared, and their fields are
        // final.
        Playlist read = loader.playlist;
        id = read.id;
        metadata = read.metadata;
        details = read.details;
        options = read.options;
        settings = read.settings;
        extras = read.extras;
        tracks.addAll(read.tracks);
    }

    /**
     * Reads and writes a playlist file. A CANCEL sets state to CANCELLED, which stops load()
     * before its next line.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            READY, RUNNING, LOADED, CANCELLED, FAILED
        }

        /**
         * volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        volatile LoadState state = LoadState.READY;
        /**
         * When the file was saved, in milliseconds since 1970; 0 when the file does not say.
         */
        long timestamp;
        /**
         * load appends to this playlist and does not reset it, so loading twice with one loader
         * adds the tracks twice, and later named values replace earlier ones.
         */
        private final Playlist playlist;

        public PlaylistLoader() {
            this(new Playlist());
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A line that is not of the form above ends the load FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Only READY moves to RUNNING. A loader that is already CANCELLED stays so and returns
            // at the first line.
            if (state == LoadState.READY) {
                state = LoadState.RUNNING;
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Checked before each line, so a cancel takes effect between lines and keeps
                    // what was read so far.
                    if (isCancelled()) {
                        return;
                    }
                    // The -1 limit keeps trailing empty fields: a track line ending in two empty
                    // fields still splits into five.
                    if (!read(line.split("\t", -1))) {
                        state = LoadState.FAILED;
                        return;
                    }
                }
            }
            // A state set to CANCELLED or FAILED during the loop is kept here.
            if (state == LoadState.RUNNING) {
                state = LoadState.LOADED;
            }
        }

        private boolean read(String[] fields) {
            // A track line needs exactly five fields, so its values must not hold tabs. Every
            // other name needs exactly two fields. An empty line splits into one field and fails.
            if (fields[0].equals("track") && fields.length == 5) {
                playlist.tracks.add(new Track(fields[1], fields[2], fields[3], fields[4]));
                return true;
            }
            if (fields.length != 2) {
                return false;
            }
            String value = fields[1];
            switch (fields[0]) {
                case "timestamp":
                    try {
                        // A timestamp that is not a whole number fails the load.
                        timestamp = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    break;
                case "id":
                    playlist.id = value;
                    break;
                case "metadata":
                    playlist.metadata = value;
                    break;
                case "details":
                    playlist.details = value;
                    break;
                case "options":
                    playlist.options = value;
                    break;
                case "settings":
                    playlist.settings = value;
                    break;
                case "extras":
                    playlist.extras = value;
                    break;
                // Unknown names fail the load instead of being skipped.
                default:
                    return false;
            }
            return true;
        }

        /**
         * Writes the playlist with the time of saving as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // Set before writing, so the loader's timestamp changes even when the write then
            // fails.
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // All seven named lines are always written, empty ones included. A value holding a
                // tab or a newline would not read back as the same line.
                out.write("timestamp\t" + timestamp + "\nid\t" + playlist.id
                        + "\nmetadata\t" + playlist.metadata + "\ndetails\t" + playlist.details
                        + "\noptions\t" + playlist.options + "\nsettings\t" + playlist.settings
                        + "\nextras\t" + playlist.extras + "\n");
                for (Track track : playlist.tracks) {
                    out.write("track\t" + track.file + "\t" + track.title + "\t" + track.description
                            + "\t" + track.type + "\n");
                }
            }
        }
    }

    /**
     * Builds a playlist with one track per entry of string arrays, keeping the id and texts it is
     * given. cancel() stops expand() before its next entry.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            READY, RUNNING, EXPANDED, CANCELLED
        }

        /**
         * volatile because cancel is called from another thread while expand runs.
         */
        volatile ExpandState state = ExpandState.READY;
        /**
         * Package-private so PlaylistManager can set these four directly before expanding; build
         * copies them into the result.
         */
        String details = "";
        String options = "";
        String settings = "";
        String extras = "";
        private final String id;
        private final String metadata;
        /**
         * Collects tracks across expand calls, so calling expand twice appends both sets.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String metadata) {
            this.id = id;
            this.metadata = metadata;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track per file, with the title, description and track type of the same index ("" where
         * an array is shorter).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only READY moves to RUNNING, so an expander cancelled before this call stays
            // CANCELLED and adds nothing.
            if (state == ExpandState.READY) {
                state = ExpandState.RUNNING;
            }
            // files sets the track count, and extra titles, descriptions or types are ignored.
            // Example: 3 files with 2 titles give a third track with the title "".
            for (int i = 0; i < files.length; i++) {
                // A cancel keeps the tracks added so far, and build still returns them.
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /**
         * Works in any state. After a cancel it gives a partial playlist, which PlaylistManager
         * discards by checking isCancelled first.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.metadata = metadata;
            playlist.details = details;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
