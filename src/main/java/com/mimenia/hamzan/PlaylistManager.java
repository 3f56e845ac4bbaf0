/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a file
 * into a Playlist, EXPAND rebuilds the current playlist from string-array resources and can save
 * it, SAVE writes the current playlist, and CANCEL stops what is running. Each step records a
 * PlaylistStatus that feeds the broadcasts and readStatus. Each outcome ends in one local
 * broadcast. A loaded or expanded playlist goes to AudioService and becomes the static current
 * playlist, which EXPAND and SAVE then work on. CANCEL works on the main thread by flagging the
 * running loader or expander, which check the flag between lines or entries.
 */
package com.mimenia.hamzan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a Playlist. Calls {@link Playlist.PlaylistLoader} to do the actual
 * loading and saving and {@link Playlist.PlaylistExpander} to do the actual expanding.
 * This is run as a service so the work can be done in background and broadcast when done.
 * <p />
 * Intents act like public methods of this class. Use {@link #getActionPrefix()} to
 * construct the actions to call. The broadcasts that follow an action have the actionPrefix
 * with broadcast appended instead of action.
 * <p />
 * The status of this class is saved in a SharedPreference where it can be read
 * without an instance being created or passed in.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class PlaylistManager extends IntentService {

    /**
     * Created in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Tracks current status of this manager.
     * Every change is also saved to SharedPreferences so other
     * Activities/fragments can check the status later.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by ACTION_CANCEL in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread. It is volatile so the worker sees the write.
     */
    private volatile boolean cancelled;

    /**
     * onStartCommand and onDestroy reach the running loader or expander from the main thread to
     * cancel it, so these are volatile too.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Neither field is cleared after use, so each holds the last loader or expander this instance
     * created until the service is destroyed.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so callers can read it without an instance. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions are ACTION_PREFIX + "action.NAME". Broadcasts are ACTION_PREFIX + "broadcast.NAME".
     */
    private static final String ACTION_PREFIX =
            "com.mimenia.hamzan.Audioplayer_1584819304_3a5d2897df.PlaylistManager.";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String EXTRA_PREFIX =
            "com.mimenia.hamzan.PlaylistManager.extra.";

    /**
     * The status is stored in this file as the enum constant's name under PREFERENCE_KEY_STATUS.
     */
    private static final String PREFERENCE_NAME =
            "com.mimenia.hamzan.Audioplayer_1584819304_3a5d2897df.PlaylistManager";

    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * Broadcast when a Playlist is loaded and ready to start playing.
     * The loaded Playlist is also set into a static member variable of this
     * class.
     * Extras: filename of the Playlist that was loaded and its playlist id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Serves both as a request extra for LOAD, EXPAND and SAVE and as a reply extra in broadcasts.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * Present on LOADED and EXPANDED broadcasts and, when known, on ERROR.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so receivers get the constant back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Broadcast when loading finished without a Playlist
     * (not found, stale or failed to read).
     * Extras: status of the Manager ({@link PlaylistStatus}) and filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when the current Playlist was expanded.
     * The expanded Playlist becomes the current Playlist.
     * Extras: playlist id.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Status of Playlist Manager changed to ERROR_* or CANCELLED_*
     * (see {@link PlaylistStatus}).
     * <p/>
     * Provides status of internal Manager, and if known the filename
     * and playlist id of what caused it (loading, expanding, or saving)
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast when file is saved successfully after Expanding, or saved explicitly.
     * Extras: filename.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Loads the Playlist from the file given in {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /**
     * A value of 0 or below turns off the staleness check. If the extra is absent, onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Expands the current playlist from the four string-array resources named by the RES_ID
     * extras, then saves it to EXTRA_FILENAME when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * Resource ids of string arrays. A missing extra reads as 0, and every array is looked up
     * unconditionally, so callers must pass all four.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not empty, and false when absent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Writes getCurrentPlaylist() to EXTRA_FILENAME. Without a current playlist or a filename it
     * ends in ERROR_SAVING.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Takes effect in onStartCommand before it is queued, and it also stops the service.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";


    /**
     * Create an empty PlaylistManager.
     */
    public PlaylistManager() {
        // Name of the worker thread. IntentService handles queued intents one at a time on it.
        super("PlaylistManager");
    }

    /**
     * Creates an Intent that starts this Service to load a Playlist.
     * Age checking is disabled (max age 0).
     *
     * @param filename Name of file to load.
     * @return the load Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this class as well as the action, so the intent reaches this service when passed
        // to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passed explicitly so onHandleIntent's one-day default does not apply. loadPlaylist
        // checks age only when the value is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing was saved yet. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN stays when the key was never written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCE_KEY_STATUS))
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFERENCE_KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Lets other components install the playlist that EXPAND and SAVE then work on. It sends no
     * broadcast and does not tell AudioService.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist;
    }

    /**
     * Returns a Playlist only if the load was not cancelled, did not end FAILED and is not stale.
     * Otherwise it returns null, and onHandleIntent picks the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A new loader for each load, kept in the field so onStartCommand and onDestroy can cancel
        // it while it reads.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so the time spent reading the file does not add to the
            // file's age.
            long currentTimeMillis = System.currentTimeMillis();

            // Runs on this worker thread. A CANCEL arriving meanwhile sets loader.state, and load
            // returns before its next line.
            loader.load(this, filename);

            // Cancelled and FAILED loads skip the age test and leave playlist null.
            if (!loader.isCancelled()
                    && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                // Load Succeeded. Test age of this Playlist.
                boolean isStale = false;
                // Example: now 100000 and timestamp 40000 give an age of 60000, which is stale
                // for a max of 50000. A timestamp in the future gives a negative age, which is
                // also stale.
                long fileAge = currentTimeMillis - loader.timestamp;
                // A maximum of 0 or below accepts any timestamp. A file with no timestamp line has
                // timestamp 0, so with any positive maximum its age is the whole clock value and
                // it is stale.
                if (maxAgeMilliSecs > 0) {
                    if ((fileAge < 0) || (fileAge > maxAgeMilliSecs)) {
                        isStale = true;
                    }
                }
                if (!isStale) {
                    // The copy is separate from the loader, so a later loader created for saving
                    // does not touch it.
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // This runs before broadcastPlaylistLoaded stores the playlist in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            // Otherwise cancelled or failed; cancelling is reported in onHandleIntent
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gives NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // Covers read errors after the file has opened.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Not null only for a complete, fresh load.
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename skips the write, and the status check below then reports
        // it.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for the save so onDestroy can see a save is running. The
            // loader wraps the given playlist itself.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is committed before the broadcast, so a receiver calling readStatus
                // already sees it.
                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Callers set a status other than SAVED before calling, so an earlier successful save
        // cannot satisfy this check.
        if (status != PlaylistStatus.SAVED) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null or empty here. broadcastError leaves out only a null filename.
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    // The whole load runs synchronously on this worker thread.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins: CANCELLED_LOADING is reported even when loadPlaylist
                    // returned a playlist.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers files that are missing, stale or could not be read.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist. Without one, the result is
                // ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String targetPlaylistId = null;
                if (oldPlaylist != null) {
                    // Kept so that every error broadcast below can name the playlist.
                    targetPlaylistId = oldPlaylist.id;

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns off saving. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point skips expansion entirely, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        Resources resources = super.getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a CANCEL during
                            // the lookups marks this expander, and the check after expanding
                            // catches it.
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.metadata);
                            // files decides how many tracks the result has. The other three arrays
                            // only fill in values by index.
                            String[] files = resources.getStringArray(
                                    filesResId);
                            String[] titles = resources.getStringArray(
                                    titlesResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);

                            // These are carried over so the expanded playlist keeps the old
                            // playlist's details, options, settings and extras.
                            expander.details = oldPlaylist.details;
                            expander.options = oldPlaylist.options;
                            expander.settings = oldPlaylist.settings;
                            expander.extras = oldPlaylist.extras;

                            // expand returns the expander itself, so build follows directly. A
                            // cancelled expand still builds a partial playlist, which the check
                            // below discards.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during expand() skips both the success path and the
                    // save.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                        return;
                    }

                    // newPlaylist is null when the cancel flag was set before expanding or
                    // resources was null.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before broadcastPlaylistExpanded
                        // makes it current.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        broadcastPlaylistExpanded(newPlaylist);

                        // Saving happens after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    }
                } else {
                    // No current playlist, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, targetPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Resets any earlier SAVED status, so savePlaylist reports ERROR_SAVING unless
                // this save succeeds.
                setStatus(PlaylistStatus.SAVING);

                // This is the playlist that was last loaded, expanded or set through
                // setCurrentPlaylist, or null.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist provides a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so any component can call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context context used to read the saved status.
     * @return True if Playlist is Loading or Expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING also counts while an EXPAND saves its result, since savePlaylist records SAVING then.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // A null playlist sends nothing and leaves the current playlist as it was.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers can call getCurrentPlaylist when the broadcast
            // arrives.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Local broadcasts reach only receivers registered in this app's process.
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status loadPlaylist left, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist means a later SAVE or EXPAND works on the expanded
            // one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always called after setStatus, so EXTRA_STATUS names the ERROR_ or CANCELLED_ status just
     * recorded.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves status to SharedPreferences for readStatus to see what's happening
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the broadcast extras. The preference feeds readStatus in other
        // components.
        status = newStatus;
        saveStatus(PREFERENCE_KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        // The same preference file that readStatus opens.
        SharedPreferences prefs = super.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    // Parent Service OVERRIDE METHODS

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance hands back one manager per app, so receivers registered through it anywhere
        // in the app hear these broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL takes effect while an earlier
     * intent is still being handled. The CANCEL intent is still queued by super and does nothing
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Get Service to cancel ongoing things and shut down
                cancelled = true;
                if (loader != null) {
                    // This also marks a loader that is only saving or has finished. save does not
                    // check the state, so a running save still completes.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if intents are still
                // queued.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while SAVING, so a save in progress is not marked cancelled. Only a
     * READY or RUNNING loader or expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel loading or expanding that is still running
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // LOADED, FAILED and CANCELLED are final and left as they are.
                if ((loader.state == Playlist.PlaylistLoader.LoadState.READY) ||
                        (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is checked whatever the status, because its own state shows whether it is
        // still running.
        if (expander != null) {
            if ((expander.state == Playlist.PlaylistExpander.ExpandState.READY) ||
                    (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
                expander.cancel();
            }
        }
        // IntentService stops its worker looper here. An intent already being handled runs on and
        // sees the cancel at its next check.
        super.onDestroy();
    }
}
