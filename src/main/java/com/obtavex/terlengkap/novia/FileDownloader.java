/*
 * Runs download requests one at a time on the IntentService worker thread. Each request names a
 * source URL, a target path and a timestamp, and ends in a DOWNLOADED, CANCELLED or ERROR
 * broadcast, with DOWNLOADING and PROGRESS broadcasts between. Cancel intents carry the same URL
 * and a timestamp and are stored in cancelTimes from the main thread. The worker reads cancelTimes
 * before connecting and after every buffer read. Every broadcast repeats the request's URL, path
 * and cache filename so that receivers can match it to its request.
 */
package com.obtavex.terlengkap.novia;

import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_ACCEPT_HEADER;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_FROM_URI;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_OVERWRITE;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_PROGRESS_BYTES;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_TIMESTAMP;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_TOTAL_BYTES;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_TO_PATH;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and
 * reports each step by local broadcast. A CANCEL request is taken in onStartCommand, on the main
 * thread, so that it reaches the download that is running or still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of the intents that cancel a download. onHandleIntent drops them because
     * onStartCommand has already recorded them.
     */
    private static final String ACTION_CANCEL = "com.obtavex.terlengkap.novia.FileDownloader.action.CANCEL";
    /**
     * Prefix of every broadcast action; the step name, such as DOWNLOADING or PROGRESS, is
     * appended to it.
     */
    private static final String BROADCAST = "com.obtavex.terlengkap.novia.FileDownloader.broadcast.";

    /**
     * Time of the latest cancel of each URL; requests made up to that time are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded on the main thread before super queues the intent, so the worker sees it
            // even while an earlier request is still downloading. A later cancel of the same URL
            // replaces the time, and a cancel without a timestamp counts as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The cancel intent still goes through super, so IntentService queues it like any start
        // and stops itself only after that start id is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents reach here too, queued by super.onStartCommand; they carry no download.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        // The file is made before the try so that the catch can delete what was written.
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        try {
            // Without OVERWRITE a file already there is taken as the download.
            if (request.getBooleanExtra(EXTRA_OVERWRITE, false) || !file.exists()) {
                // DOWNLOADING is sent only when a fetch is attempted; a file kept from before goes
                // straight to DOWNLOADED.
                broadcast(request, new Intent(BROADCAST + "DOWNLOADING"));
                if (!fetch(request, file)) {
                    // A cancelled fetch may have left part of the response in the file. Removing
                    // it keeps a later request without OVERWRITE from taking the partial file as
                    // complete.
                    file.delete();
                    broadcast(request, new Intent(BROADCAST + "CANCELLED"));
                    return;
                }
            }
            // putExtras copies every extra of the request, such as the timestamp and OVERWRITE,
            // onto the DOWNLOADED broadcast. broadcast then sets the URL, path and cache filename
            // again.
            broadcast(request, new Intent(BROADCAST + "DOWNLOADED").putExtras(request));
        } catch (IOException e) {
            // Deletes whatever is at the path, whether the error came while writing or before the
            // file was opened.
            file.delete();
            // The message, such as "URL: 404 Not Found" from fetch, goes out as ERROR_MESSAGE.
            broadcast(request, new Intent(BROADCAST + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private boolean isCancelled(Intent request) {
        // A request counts as cancelled when the latest cancel for its URL is at or after the
        // request's own time. With a cancel at 1000, requests stamped 900 or 1000 stop, while one
        // stamped 1001 runs. Times are never removed, so a cancel also covers any later request of
        // that URL that carries an earlier stamp.
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /**
     * Writes the response to the file; returns false when the request is cancelled.
     */
    private boolean fetch(Intent request, File file) throws IOException {
        String url = request.getStringExtra(EXTRA_FROM_URI);
        // Checked before connecting, so a request cancelled while still queued makes no network
        // call.
        if (isCancelled(request)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Sends the request's ACCEPT_HEADER; the request itself goes out when getResponseCode
            // is called below.
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Any code but 200 fails the download, even another 2xx code. For example, a missing
            // file gives "URL: 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Compares the media type without its parameters, so "text/html; charset=utf-8" is
            // checked as "text/html". The comparison is case-sensitive. A missing Content-Type or
            // a missing list lets the download through.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(url + ": unacceptable type " + type);
            }
            // getContentLength is -1 when the length is unknown or too large for an int, and that
            // -1 goes out as TOTAL_BYTES.
            long total = connection.getContentLength();
            long loaded = 0;
            byte[] buffer = new byte[8192];
            // FileOutputStream truncates an existing file. Both streams close on return and on
            // exception.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read and before writing, so a cancel stops the download
                    // within one 8192-byte buffer. The false return makes onHandleIntent delete
                    // the file.
                    if (isCancelled(request)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    // One PROGRESS per read. For a 10000-byte body read as 8192 and then 1808
                    // bytes, PROGRESS_BYTES is 8192 and then 10000.
                    broadcast(request, new Intent(BROADCAST + "PROGRESS")
                            .putExtra(EXTRA_PROGRESS_BYTES, loaded).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            return true;
        } finally {
            // Runs on success, cancel and error alike.
            connection.disconnect();
        }
    }

    private void broadcast(Intent request, Intent intent) {
        // An intent with a category matches only filters that list that category, so receivers
        // must add CATEGORY_DEFAULT to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // LocalBroadcastManager delivers within this process, on the main looper, after this call
        // returns.
        broadcastManager.sendBroadcast(intent);
    }
}
