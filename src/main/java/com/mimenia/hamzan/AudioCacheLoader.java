/*
 * Answers one request at a time on the IntentService worker thread. It first checks a preference
 * flag and the file, then loads the file into the map for that name. A new map gets no delete
 * callback and is registered only after the whole file has loaded. Every path ends in exactly one
 * local broadcast.
 */
package com.mimenia.hamzan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Fills the map registered under FILENAME (or a new one, which it registers) from that file in
 * the app's files folder. Answers LOADED, FILE_NOT_FOUND (also for a file AudioCacheService
 * recorded as gone) or ERROR, each with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mimenia.hamzan.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.mimenia.hamzan.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // With the flag set the file is never opened, so the answer is FILE_NOT_FOUND even when
        // the file is on disk.
        boolean gone = getSharedPreferences("AudioCacheService", MODE_PRIVATE)
                .getBoolean("notfound_" + filename, false);
        String result = "FILE_NOT_FOUND";
        if (!gone && file.exists()) {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
            }
            try {
                // load adds to what the map already holds. An already registered map keeps the
                // entries the file lacks, and the file's entry wins where both have the same URI.
                // A failure partway leaves the lines read so far in that map.
                map.load(file);
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The reply repeats all the request's extras, so the receiver can tell which request it
        // answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(request, BROADCAST_PREFIX + result));
    }
}
