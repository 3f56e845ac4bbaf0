/*
 * Keeps an in-memory AudioCacheMap from source URIs to local audio files and drives the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, whose local
 * broadcasts return through the inner receivers. download() marks an item QUEUED, starts
 * FileDownloader, records the URI as pending and takes one foreground count; replies move the item
 * to DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR and give the count back. At zero the
 * current cache is saved if lastActivityTime is past lastCleanupTime. A static registry keyed by
 * cache filename holds maps that startSaving fills before each save and loadCache reads after each
 * load. onCreate must run first, as it sets localBroadcastManager and registers the receivers.
 */
package com.mimenia.hamzan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by passing item queries and changes to the current map, which each
 * accessor treats as absent once onDestroy has set it to null; onBind wraps this same instance in
 * a ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, and
     * returned by getCapacity().
     */
    private static int sMaxPendingDownloads = 1024;
    /**
     * Map for currentFilename. loadCache and a merge-type LOADED reply replace it, and onDestroy
     * sets it to null, so every public accessor checks for null first.
     */
    AudioCacheMap cache;
    /**
     * Empty until loadCache runs. It is the fallback filename for SAVE_CACHE and LOAD_CACHE, and
     * it travels with each download so FileDownloaderReceiver can tell whether a reply belongs to
     * this map.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Updated on each status change and after each accepted load; isCacheDirty compares it with
     * lastCleanupTime.
     */
    private long lastActivityTime;
    /**
     * Changed only by a confirmed SAVED reply, which copies savingTime into it; it starts at zero,
     * so any activity makes a new service dirty.
     */
    private long lastCleanupTime;
    /**
     * Filename of the load in progress, or empty. startLoading ignores a second request for the
     * same name, and each loader reply for it clears the field so the file can be loaded again.
     */
    private String loadingFilename;
    /**
     * When non-empty, the next saver reply for the running save starts loading this file and
     * clears it; startLoading also clears it when it starts that same file.
     */
    private String pendingLoad = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or empty. startSaving ignores a second request for the
     * same name, and only saver replies naming it are acted on.
     */
    private String savingFilename;
    /**
     * Wall-clock time the running save was started; it becomes lastCleanupTime when that save is
     * confirmed.
     */
    private long savingTime;
    /**
     * Number of foreground starts not yet matched by a finish; see showForegroundNotification.
     */
    private int activeDownloads;
    /**
     * URIs whose download was started and has not finished. Receivers set it back to null when it
     * empties, and addPendingDownload creates it again; a URI in it makes download() return true
     * without starting another download.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the text and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives any one service instance; it is created on the first registerCache
     * and stays null until then, which getCache treats as empty.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Optional second listener; when non-null it receives each status change after the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;
    /**
     * Given to every map this service creates or adopts; turns the map's delete result into a
     * DELETED broadcast or an error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Installed as statusListener on the current map. Each change it reports stamps
     * lastActivityTime, which is what makes isCacheDirty true after any status change, and is then
     * broadcast with the status enum's name.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mimenia.hamzan.extra.STATUS", status.name());
            intent.putExtra("com.mimenia.hamzan.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The map made here has no statusListener until onCreate sets one; onCreate keeps this map
     * because it is neither null nor EMPTY.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(sMaxPendingDownloads, deleteCallback);
    }

    /**
     * Same value each new map gets as its first constructor argument.
     */
    static int getCapacity() {
        return sMaxPendingDownloads;
    }

    /**
     * Every foreground start adds one to activeDownloads, and each completion path in the
     * receivers subtracts one, as does download() when it starts no download. Foreground state is
     * dropped only when the count reaches zero. All notifications use the same id, so they
     * replace one notification and never stack.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back the count of a showForegroundNotification call that started no download.
     */
    private void releaseForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamps at zero, so a release with the count already at 0 leaves it at 0 rather than
            // -1, and foreground is still dropped.
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * An empty or null key is ignored. A null cache removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values. The map is created lazily on the first call.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            caches.put(key, cache);
        } else {
            caches.remove(key);
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the filename into the private "AudioCacheService"
     * preferences; apply() writes it in the background. Called for a cache file merged into the
     * current one and for a merge load whose file was not found. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Registers the map under the filename, records the name and start time, then starts
     * AudioCacheSaver as a foreground service. A repeat for the name already saving does nothing.
     * A call for another name while a save runs replaces savingFilename, so replies for the
     * earlier save no longer match; for example saving "a" then "b" means the SAVED reply for "a"
     * does not mark the cache clean.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (!filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.mimenia.hamzan.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the saver starts, so a status change made while the save runs is later
            // than savingTime and still counts as unsaved.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0) {
            if (caches != null) {
                return caches.get(key);
            }
        }
        return null;
    }

    /**
     * Does nothing when the cache is clean; when currentFilename is empty, startSaving returns
     * without saving.
     */
    private void saveCurrentCache() {
        if (isCacheDirty()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Sent when download() finds the item cached and its file present, in place of a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.hamzan.extra.FROM_URI", fromUri);
        intent.putExtra("com.mimenia.hamzan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // The cache changed after it was last saved.
    private boolean isCacheDirty() {
        // Both values are wall-clock milliseconds, and equal values count as clean. For example,
        // activity at 5000 and a save started at 5000 is not dirty. lastCleanupTime is the time
        // the confirmed save started, so changes made while a save is running still count as
        // unsaved.
        return lastActivityTime > lastCleanupTime;
    }

    /**
     * Channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * A set, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves even when the cache is clean; startSaving still skips an empty name or a name already
     * being saved.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Like the other item setters, a no-op once onDestroy has set the map to null.
     */
    public void setItemSize(String fromUri, int fileSize) {
        if (cache != null) {
            cache.setSize(fromUri, fileSize);
        }
    }

    public void setItemSizeAndStatus(String fromUri, int fileSize, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, fileSize, status);
        }
    }

    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Sent for each finished download of the current map or, through AudioCacheUpdaterReceiver, of
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.hamzan.extra.FROM_URI", fromUri);
        intent.putExtra("com.mimenia.hamzan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Adopts the map registered under the filename or, when none is registered, installs and
     * registers a fresh empty map and starts loading the file. With merge true, merge is called on
     * the registered map with the previous one; for example current map A and registered map B
     * give B.merge(A), and B becomes current. Both branches make the filename current.
     */
    final void loadCache(String filename, boolean merge) {
        AudioCacheMap inmemory = getCache(filename);
        if (inmemory == null) {
            cache = new AudioCacheMap(sMaxPendingDownloads, deleteCallback);
            cache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, cache);
            // The fresh map is registered first, so a later loadCache for the same name finds it
            // and does not start a second load.
            startLoading(filename);
        } else {
            // Rewired because onDestroy clears both callbacks on the map it leaves behind.
            inmemory.deleteCallback = deleteCallback;
            inmemory.statusListener = statusCallback;
            if (merge) {
                if (cache != null && inmemory != cache) {
                    inmemory.merge(cache);
                }
            }
            cache = inmemory;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file present and
     * overwrite is false, or when a download was started. Returns false for a null or empty URI, a
     * null map, or no network. One foreground count is taken before the checks and given back on
     * every exit that starts no download, keeping activeDownloads balanced.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onSuccess) {
        // An already pending URI returns before any foreground count is taken, so a repeat request
        // changes nothing.
        if (isPending(fromUri)) {
            return true;
        }
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a cached item whose file still exists is set READY and
            // reported ALREADY_IN_CACHE; if the file was removed from disk, the code falls through
            // and downloads it again.
            if (!overwrite) {
                if (cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        releaseForegroundNotification();
                        return true;
                    }
                }
            }
            // Without a network the item keeps its earlier status, and the call ends with the
            // release and false below.
            if (NetworkUtil.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(cache.getDirectory());
                // The mkdirs result is not checked; an existing directory is left as it is.
                dir.mkdirs();
                // A new path is made and stored each time, even for an item that had one before,
                // and the TO_PATH extra reads it back from the map.
                String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mimenia.hamzan.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mimenia.hamzan.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.mimenia.hamzan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mimenia.hamzan.extra.AUTOPLAY", autoPlay);
                // The cache filename rides along so each FileDownloader reply can be matched
                // against currentFilename, even after the service has switched to another cache.
                downloadIntent.putExtra("com.mimenia.hamzan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mimenia.hamzan.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccess != null) {
                    downloadIntent.putExtra("com.mimenia.hamzan.extra.AUTOPLAY_INTENT", onSuccess);
                }
                downloadIntent.putExtra("com.mimenia.hamzan.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mimenia.hamzan.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(downloadIntent);
                // Recorded as pending only once the service is started; the later DOWNLOADING
                // reply adds it again, which the set ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }
        releaseForegroundNotification();
        return false;
    }

    /**
     * Empty string when no map is present.
     */
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading; the result arrives
     * later through AudioCacheLoaderReceiver. A call with a different name replaces
     * loadingFilename, so a plain LOADED reply for the earlier name is then accepted only if that
     * name is still currentFilename.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mimenia.hamzan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // A load that was waiting for a save is dropped from the wait once started here.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.hamzan.extra.FROM_URI", fromUri);
        intent.putExtra("com.mimenia.hamzan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the item's cached flag, which isCached and download() consult.
     */
    public void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setCached(fromUri, flag);
        }
    }

    /**
     * Carries an empty FILE extra and no message, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.hamzan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, with the item URI and a readable message added.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.hamzan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mimenia.hamzan.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI and whenever the set has been reset to null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no success callback.
     */
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once the network is available and the item is cached, even though the file is
     * deleted in the background and a failure is reported only later by broadcast. A cached item
     * with an empty path also returns true and changes nothing. Returns false for a null or empty
     * URI, a null map, no network, or an item not marked cached.
     */
    public boolean deleteItem(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtil.isAvailable() && cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // On success the item is unmarked, set READY and reported DELETED with its
                        // path; on failure only an error message is sent and the item keeps its
                        // cached flag.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    setItemFlag(fromUri, false);
                                    setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so only the in-memory state changes and no
                        // DELETED broadcast is sent.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is present; the getters below fall
     * back to false or an empty string in the same way.
     */
    public CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public String getItemKey(String path) {
        if (cache != null) {
            return cache.getKey(path);
        }
        return "";
    }

    /**
     * Sent for each accepted LOADED reply, including a merge that succeeded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.hamzan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save, with the same action; only the filename
     * tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mimenia.hamzan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mimenia.hamzan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, each wrapping this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the map from the constructor; only a null map or the shared EMPTY instance is
        // replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(sMaxPendingDownloads, deleteCallback);
        }
        // The constructor's map has no listener, so it is attached here before any status change
        // can be broadcast.
        cache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mimenia.hamzan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mimenia.hamzan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mimenia.hamzan.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mimenia.hamzan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mimenia.hamzan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mimenia.hamzan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mimenia.hamzan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mimenia.hamzan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Reset so the first startSaving after creation is never skipped as a repeat.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mimenia.hamzan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mimenia.hamzan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mimenia.hamzan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mimenia.hamzan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Reset for the same reason as savingFilename, for loads.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mimenia.hamzan.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mimenia.hamzan.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mimenia.hamzan.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFilename was reset, so a dirty cache is saved even when a save of the
        // same file is still running.
        saveCurrentCache();
        if (cache != null) {
            // The map may remain in the static registry, so its callbacks are cleared to stop it
            // calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mimenia.hamzan.AudioCache.action.START")) {

        } else if (action.equals("com.mimenia.hamzan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename; if both are empty, the
            // empty name reaches startSaving, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED set to true saves only a dirty cache; leaving it out forces the
            // save.
            boolean force = !intent.getBooleanExtra("com.mimenia.hamzan.extra.ONLY_IF_CHANGED", false);
            if (force || isCacheDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mimenia.hamzan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback as above; an empty result is ignored by startLoading.
            startLoading(filename);
        } else if (action.equals("com.mimenia.hamzan.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mimenia.hamzan.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mimenia.hamzan.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mimenia.hamzan.extra.AUTOPLAY", false);
            PendingIntent onSuccess = intent.getParcelableExtra("com.mimenia.hamzan.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; the sender learns the outcome only from broadcasts.
            download(fromUri, overwrite, autoPlay, onSuccess);
        } else if (action.equals("com.mimenia.hamzan.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.FROM_URI");
            // Result dropped here too; a false result sends nothing, and the background delete
            // reports through broadcasts.
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. A reply for a URI still pending here removes it and gives
     * back one foreground count; when the count reaches zero the current cache is saved if dirty
     * and foreground is dropped. CANCELLED and ERROR replies for a URI not pending here are
     * ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mimenia.hamzan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mimenia.hamzan.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mimenia.hamzan.extra.AUTOPLAY", false);
                    // The autoplay callback fires even when the URI is not pending in this
                    // service, as long as the reply carries it.
                    if (autoPlay) {
                        PendingIntent onSuccess = intent.getParcelableExtra("com.mimenia.hamzan.extra.AUTOPLAY_INTENT");
                        if (onSuccess != null) {
                            try {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException, which is swallowed so the download is still
                                // reported below.
                                onSuccess.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // Set to null when empty so isPending is false and
                                // addPendingDownload starts a fresh set.
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is sent in both branches; only the pending case also gives
                        // back a foreground count.
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // With no download left, the cache is saved if dirty before foreground
                            // is dropped.
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.mimenia.hamzan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mimenia.hamzan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies and keeps the status, pending set and foreground count of the
     * current map in step with them. A DOWNLOADED reply for another cache file is also handed on
     * to AudioCacheUpdater, whose replies AudioCacheUpdaterReceiver handles.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mimenia.hamzan.extra.AUDIO_CACHE_FILENAME");
            // The filename was copied into the request by download(). Example: a download started
            // under "a" that finishes after loadCache("b") gives false here, so it is applied to
            // the new map only if that map already has the URI.
            boolean currentCache = filename != null && filename.equals(currentFilename);
            if ("com.mimenia.hamzan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.FROM_URI");
                // DOWNLOADING adds the URI to pending again; a URI that was not pending becomes
                // pending here without a foreground count being taken.
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mimenia.hamzan.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mimenia.hamzan.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mimenia.hamzan.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mimenia.hamzan.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mimenia.hamzan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending;
                    // For another cache file this block runs only when the current map also has
                    // the URI; the block below then records it in that file as well.
                    if (currentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mimenia.hamzan.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mimenia.hamzan.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent onSuccess = intent.getParcelableExtra("com.mimenia.hamzan.extra.AUTOPLAY_INTENT");
                            if (onSuccess != null) {
                                try {
                                    onSuccess.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below, which would make isPending false. A reply
                        // for the current cache counts as pending even when the URI is not in the
                        // set, so a foreground count is still given back.
                        wasPending = currentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded in that file instead.
                    if (!currentCache) {
                        // All extras of the reply are copied, including any autoplay flag and
                        // callback, then the filename, KEY and PATH are set; AudioCacheUpdater is
                        // started as a foreground service.
                        String toPath = intent.getStringExtra("com.mimenia.hamzan.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mimenia.hamzan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mimenia.hamzan.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mimenia.hamzan.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mimenia.hamzan.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mimenia.hamzan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cache.hasItem(fromUri))) {
                    // Missing extras read as 0. The casts to int keep only the low 32 bits, so
                    // sizes above Integer.MAX_VALUE bytes wrap; a total of 0 with progress 0
                    // removes the bar.
                    long progressBytes = intent.getLongExtra("com.mimenia.hamzan.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mimenia.hamzan.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mimenia.hamzan.extra.TO_PATH");
                    // The notification shows the last path segment after a slash or, failing that,
                    // a backslash; for example "/music/a/song.mp3" shows "song.mp3", and a path
                    // with neither separator is shown whole.
                    String text = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            text = toPath.substring(pos + 1);
                        } else {
                            text = toPath;
                        }
                    }
                    Notification note = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as the foreground notification, so that notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else if ("com.mimenia.hamzan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cache.hasItem(fromUri))) {
                    // Status is set whether or not the URI was pending; only a pending or
                    // current-cache reply gives back a foreground count.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mimenia.hamzan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mimenia.hamzan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cache.hasItem(fromUri))) {
                    // The status becomes ERROR before the broadcast. A non-empty ERROR_MESSAGE is
                    // passed on with the URI; otherwise the plain error broadcast goes out with no
                    // file named.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mimenia.hamzan.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mimenia.hamzan.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mimenia.hamzan.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mimenia.hamzan.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same release as for CANCELLED.
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A plain LOADED reply is acted on only while its
     * filename is still current or still the one being loaded, so a load for a cache that was
     * switched away from is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mimenia.hamzan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load whose file is to be folded into the current
                    // cache and then removed.
                    boolean merge = intent.getBooleanExtra("com.mimenia.hamzan.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean success = false;
                        // Skipped when the loaded name is the current filename, so the current
                        // file is never deleted; success stays false when no map is registered
                        // under the name, so nothing is broadcast.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap inmemory = getCache(filename);
                            if (inmemory != null) {
                                inmemory.deleteCallback = deleteCallback;
                                inmemory.statusListener = statusCallback;
                                // merge is called on the loaded map with the current one, and the
                                // loaded map then takes over as current.
                                if (inmemory != cache && cache != null) {
                                    inmemory.merge(cache);
                                }
                                cache = inmemory;
                                // Registered under the current filename so getCache for that name
                                // returns the merged map; the loaded file's own entry is removed
                                // below.
                                AudioCacheService.registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {

                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping activity makes the merged map dirty, so the next save
                            // trigger writes it under the current filename.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        loadCache(filename, true);
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so the same file can be requested again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mimenia.hamzan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
                // Only the load in progress is reported; a late cancel for a replaced load is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mimenia.hamzan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mimenia.hamzan.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is recorded as not found without any broadcast;
                // for the load in progress it becomes a plain error broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mimenia.hamzan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mimenia.hamzan.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; for the load in progress a plain error
                // is broadcast and the load is cleared.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save named in savingFilename only. Each of the three
     * replies clears that name and starts a load waiting in pendingLoad; SAVED is relayed as this
     * service's SAVED broadcast, CANCELLED as CANCELLED, and ERROR as a plain error.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mimenia.hamzan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save marks the cache clean, as of the time that save
                    // started. A cancelled or failed save leaves isCacheDirty() true, so the next
                    // trigger tries again.
                    lastCleanupTime = savingTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mimenia.hamzan.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mimenia.hamzan.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared so a new save of the same file is no longer treated as a repeat.
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mimenia.hamzan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sent with the same action as a cancelled load, so listeners see only the
                    // filename.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mimenia.hamzan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sent without a filename, like every plain error.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
}
