/*
 * Handles save requests one at a time on the IntentService worker thread. It becomes a foreground
 * service in onCreate before any request is handled, using the helper that AudioCacheUpdater also
 * calls. It writes the map that AudioCacheService.getCache returns for the filename into the app's
 * private files folder and replies by local broadcast with the request's extras.
 */
package com.mimenia.hamzan;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder, and answers SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mimenia.hamzan.AudioCacheSaver.broadcast.";
    /**
     * Not the id of the download notification, so that ending this service leaves that one.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache services are started with startForegroundService, so they have to call this.
     */
    static void showForeground(Service service) {
        // Posts an ongoing notification under the audio_cache channel with the fixed
        // NOTIFICATION_ID. Every caller therefore shares this one notification slot.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before onHandleIntent, so the service is already in the foreground when the
        // first request is handled.
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
        // Nothing is created or loaded here, so a filename with no registered map always gives
        // ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // getFileStreamPath resolves the name inside the app's private files folder, and
                // save overwrites any file that is already there.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(request, BROADCAST_PREFIX + result));
    }
}
