/*
 * Runs each start intent in turn on the IntentService worker thread, fetching a URL with
 * HttpURLConnection and streaming the body into a file, and reports through LocalBroadcastManager.
 * A request that goes ahead sends DOWNLOADING, then throttled PROGRESS, then one of DOWNLOADED,
 * CANCELLED or ERROR. A request already cancelled when dequeued sends only CANCELLED. Cancels are
 * recorded in cancelTimes on the main thread, and the worker reads that map before starting and
 * before writing each chunk.
 */
package com.beldanix.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * extras of its request. A CANCEL is handled on the main thread, so it reaches a running download.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent carries the URI in EXTRA_FROM_URI, and in EXTRA_TIMESTAMP a cutoff time that
     * defaults to now.
     */
    public static final String ACTION_CANCEL = "com.beldanix.songs.lasthits.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.beldanix.songs.lasthits.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.beldanix.songs.lasthits.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.beldanix.songs.lasthits.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.beldanix.songs.lasthits.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.beldanix.songs.lasthits.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = "com.beldanix.songs.lasthits.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.beldanix.songs.lasthits.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.beldanix.songs.lasthits.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.beldanix.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * On a request this is its start stamp; a request without one counts as 0, so any cancel of
     * its URI catches it.
     */
    public static final String EXTRA_TIMESTAMP = "com.beldanix.songs.lasthits.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.beldanix.songs.lasthits.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.beldanix.songs.lasthits.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.beldanix.songs.lasthits.extra.ERROR_MESSAGE";

    // Milliseconds between PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL = 500;

    // Time of the latest cancel of each URI: its downloads started up to then are cancelled
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel stamped 1000 stops requests of that URI stamped 900 or 1000, but not one stamped
     * 1001.
     */
    private boolean isCancelled(String uri, long started) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && started <= cancelTime;
    }

    /**
     * Every request extra is copied so receivers can match a broadcast to its request; their
     * filters must list CATEGORY_DEFAULT to match.
     */
    private Intent result(String action, Intent request) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a running
        // download sees this entry at its next chunk.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent ignores it
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the worker in queue order; their work was done in
        // onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long started = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Cancelled while queued: no DOWNLOADING broadcast, no connection and no file.
        if (isCancelled(fromUri, started)) {
            broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, intent));
            return;
        }
        broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADING, intent));

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        boolean written = false;
        String action = BROADCAST_DOWNLOADED;
        String error = null;
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL fails the cast; the ClassCastException is caught below and reported
            // as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; a 404, say, becomes an ERROR whose message starts "HTTP
            // 404".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters are stripped and case folded, so "Text/HTML; charset=utf-8" is checked as
            // "text/html"; entries must be lowercase to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length, and sent as such in TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Set only once the file exists, so only a file this request created is deleted after
            // a failure or cancel.
            written = true;
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long nextProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The chunk just read is dropped, so the file never holds data read after the
                    // cancel was seen.
                    if (isCancelled(fromUri, started)) {
                        action = BROADCAST_CANCELLED;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // nextProgress starts at 0, so the first chunk always broadcasts; later ones
                    // wait 500 ms, and the last count may never be broadcast.
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL;
                        broadcastManager.sendBroadcast(result(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                // Runs on a cancel break and on a write error; a failing close is reported as
                // ERROR.
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
            error = e.getMessage();
        } finally {
            if (connection != null) {
                // Reached on every path once the connection exists, including errors.
                connection.disconnect();
            }
        }

        // A partial file is removed
        if (written && !BROADCAST_DOWNLOADED.equals(action)) {
            file.delete();
        }
        Intent broadcast = result(action, intent);
        // The exception message can be null, and then the extra is left out.
        if (error != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
