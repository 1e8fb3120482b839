/*
 * Downloads a file from an HTTP URL to a path on the IntentService worker thread, one request at a
 * time. Each download broadcasts DOWNLOADING, then PROGRESS after every chunk written, and ends
 * with DOWNLOADED, CANCELLED or ERROR. Cancelling works by time: onStartCommand records a CANCEL
 * request's timestamp for its URI in a concurrent map. The worker checks that map before
 * connecting and after each read, and a request whose own timestamp is no later than the recorded
 * time is cancelled. A cancelled or failed download has its partial file deleted.
 */
package com.dorlador;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on a worker thread and reports on it with local broadcasts, each
 * carrying the AUDIO_CACHE_FILENAME of its request.
 */
public class FileDownloader
    extends IntentService
{
    private static final String PREFIX = "com.exampleuser_kopidangdutviral2020.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";

    /**
     * Time of the latest cancel request by URI. Requests made up to that time are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is seen here, on the main thread, so it stops the download in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A CANCEL without a timestamp uses the current time, cancelling every request for
                // that URI made up to now. Entries stay in the map, so a later request with an
                // older timestamp, or with none (read as 0), is cancelled too.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still goes into the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // A request without a source or target ends silently, with no broadcast.
        if ((uri == null) || (toPath == null)) {
            return;
        }
        // The check comes before connecting, so a request cancelled while queued never opens a
        // connection.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", uri, cacheFile);
            return;
        }

        Intent downloading = broadcastIntent("DOWNLOADING", uri, cacheFile);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloading);

        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. A 4xx or 5xx code becomes an IOException, handled
            // below as ERROR with a message such as "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null) &&
                unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            long bytesRead = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Cancellation is checked after each read and before writing, so the chunk
                    // just read is discarded.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytesRead += count;

                    // One PROGRESS broadcast goes out per chunk of up to 16384 bytes, each
                    // carrying the running total.
                    Intent progress = broadcastIntent("PROGRESS", uri, cacheFile);
                    progress.putExtra(EXTRA_TO_PATH, toPath);
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytesRead);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // The loop may end by the break or at the end of the stream. Checking again after the
            // streams close also catches a cancel that came after the last read, so such a file is
            // deleted rather than reported as DOWNLOADED.
            if (isCancelled(uri, timestamp)) {
                file.delete();
                broadcast("CANCELLED", uri, cacheFile);
                return;
            }

            Intent downloaded = broadcastIntent("DOWNLOADED", uri, cacheFile);
            // All extras of the request are copied, so receivers get TO_PATH and any other request
            // extras along with the URI.
            downloaded.putExtras(intent);
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            file.delete();
            Intent error = broadcastIntent("ERROR", uri, cacheFile);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                // This runs on every exit, including the early CANCELLED return.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Equal times count as cancelled: a request stamped 1000 is cancelled by a cancel stamped
        // 1000 or later, while one stamped 1001 goes ahead.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private Intent broadcastIntent(String event, String uri, String cacheFile) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
        return broadcast;
    }

    private void broadcast(String event, String uri, String cacheFile) {
        broadcastManager.sendBroadcast(broadcastIntent(event, uri, cacheFile));
    }
}
