/*
 * Handles one download record per request on the IntentService worker thread, in the foreground
 * through AudioCacheSaver.showForeground. It prefers the map registered for the filename, or else
 * builds one from the file. It then sets the item's path, cached flag and status and always writes
 * the map back to the file. Any IOException, including a bad line in the file, turns the reply
 * into ERROR.
 */
package com.mimenia.hamzan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file that is no longer current: KEY is cached at PATH in
 * the map registered under AUDIO_CACHE_FILENAME, or else in that file, which is then saved.
 * It takes the action com.mimenia.hamzan.AudioCacheUpdater.action.SET_DOWNLOADED and answers
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mimenia.hamzan.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.mimenia.hamzan.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.mimenia.hamzan.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map built here is never registered, so only the saved file carries the change.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                // With no file yet, the saved file holds only this item under the default folder.
                if (file.exists()) {
                    map.load(file);
                }
            }
            // setPath comes first and creates the item when KEY is absent. That add can evict the
            // eldest item and delete its file.
            map.setPath(key, request.getStringExtra("com.mimenia.hamzan.extra.PATH"));
            map.setCached(key, true);
            // The status is set last, so a status listener on a registered map sees the path and
            // cached flag already in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(request, BROADCAST_PREFIX + result));
    }
}
