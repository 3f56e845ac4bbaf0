/*
 * Handles one download at a time on the IntentService worker thread. It opens an HttpURLConnection
 * and rejects non-2xx codes and listed MIME types. It then copies the body into TO_PATH in 16 KB
 * chunks. Broadcasts go out in the order DOWNLOADING, PROGRESS (throttled), DOWNLOADED. On any
 * IOException, ERROR goes out after the partial file is deleted. Every broadcast is built by
 * reply, which copies the request's extras so receivers can match answers to requests.
 */
package com.mimenia.hamzan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI to TO_PATH. Answers with DOWNLOADING, PROGRESS, DOWNLOADED or ERROR
 * broadcasts, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mimenia.hamzan.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.mimenia.hamzan.extra.";
    /**
     * PROGRESS is sent at most this often, and once more when the last byte is read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING is sent before the connection opens, so it goes out even when connecting
            // then fails.
            send(reply(request, BROADCAST_PREFIX + "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while 304 or
            // 404 give 3 or 4 and fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Because this starts at 0, the first chunk always sends PROGRESS.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        progress(request, done, total);
                    }
                }
            }
            // Sent after the streams close so receivers always get the full byte count, even when
            // the last chunk fell inside the interval. It can repeat the previous PROGRESS values.
            progress(request, done, total);
            send(reply(request, BROADCAST_PREFIX + "DOWNLOADED"));
        } catch (IOException e) {
            // Removes the partial or empty file so a failed download leaves nothing at TO_PATH. A
            // file that was already at that path is removed too.
            file.delete();
            Intent error = reply(request, BROADCAST_PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            send(error);
        } finally {
            if (connection != null) {
                // disconnect runs after success and failure alike.
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = reply(request, BROADCAST_PREFIX + "PROGRESS");
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        send(intent);
    }

    /**
     * A broadcast that carries the request's extras. The cache services answer this way too.
     */
    static Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        // An intent matches a filter only when all its categories appear in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies every extra of the request, including FROM_URI and TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
