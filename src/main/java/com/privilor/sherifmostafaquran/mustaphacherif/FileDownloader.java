/*
 * Each request streams an HTTP resource to a file on the single worker thread. It broadcasts
 * DOWNLOADING, then PROGRESS at most every 200 ms, then DOWNLOADED, CANCELLED or ERROR. Cancels
 * skip the queue: onStartCommand records the cancel time for the URI on the main thread as soon as
 * it arrives. The worker checks that record before starting and after every read, so a cancel can
 * reach a download that is already running. Cancel times are never cleared, so a URI once
 * cancelled only downloads again with a later request timestamp.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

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
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries all extras of the
 * request. A CANCEL stops the running or queued download of FROM_URI requested at or before the
 * cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.privilor.sherifmostafaquran.mustaphacherif.extra.TIMESTAMP";

    /**
     * Latest cancel time by URI; written on the main thread, read on the worker thread.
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
        // Runs on the main thread before the intent is queued. A cancel without TIMESTAMP uses the
        // current time, stopping every request for that URI stamped up to now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A later cancel replaces the earlier time for the same URI.
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel is still queued, where onHandleIntent passes over it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier, while one stamped 1001
        // runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void send(String name, Intent request, String errorMessage) {
        final Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match each broadcast to its request.
        broadcast.putExtras(request);
        if (errorMessage != null)
            broadcast.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String path = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH");
        // The default of 0 means an unstamped request is stopped by any recorded cancel for its
        // URI.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final File file = new File(path);
        // Checked before the file test, so a cancelled request reports CANCELLED even when the
        // file already exists.
        if (isCancelled(uri, timestamp)) {
            send("CANCELLED", intent, null);
            return;
        }
        // Without OVERWRITE an existing file counts as done and nothing is fetched.
        if (!intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.OVERWRITE", false) && file.exists()) {
            send("DOWNLOADED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // A status of 400 or above becomes an IOException and is handled like any other
            // failure.
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.privilor.sherifmostafaquran.mustaphacherif.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" parameter is compared, trimmed and lower-cased,
            // so "text/html; charset=UTF-8" matches "text/html"; list entries must be lower-case
            // to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + contentType);
            // -1 when the server sends no length; progress broadcasts then report -1 as the total,
            // and the short-read check below is skipped.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0, lastProgressTime = 0;
            // The output file is created or truncated only here, after the status and type checks
            // have passed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked after each read and before the write, so a cancel discards the
                    // buffer in hand.
                    if (isCancelled(uri, timestamp)) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first buffer reports at once. The final
                    // chunk may go unreported, so DOWNLOADED is the sure end signal.
                    if (now - lastProgressTime >= 200) {
                        lastProgressTime = now;
                        // A copy of the request, so the progress extras do not leak into later
                        // broadcasts.
                        final Intent progress = new Intent(intent);
                        progress.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TOTAL_BYTES", totalBytes);
                        send("PROGRESS", progress, null);
                    }
                }
                // Fewer bytes than Content-Length means the stream ended early; this is an error
                // unless a cancel explains the break.
                if (totalBytes >= 0 && progressBytes < totalBytes && !isCancelled(uri, timestamp))
                    throw new IOException("Connection closed after " + progressBytes + " of " + totalBytes + " bytes");
            }
            // Rechecked after the streams close, so a download stopped by a cancel has its partial
            // file removed.
            if (isCancelled(uri, timestamp)) {
                file.delete();
                send("CANCELLED", intent, null);
            } else {
                send("DOWNLOADED", intent, null);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a non-HTTP URL failing the cast, deletes the file, even one
            // that existed before an OVERWRITE request. The message becomes "null" when the
            // exception has none.
            file.delete();
            send("ERROR", intent, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path once a connection was opened.
            if (connection != null) connection.disconnect();
        }
    }
}
