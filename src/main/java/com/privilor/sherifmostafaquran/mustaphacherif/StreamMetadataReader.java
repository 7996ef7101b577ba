/*
 * Runs a background thread per start. The thread opens the stream URL with the Icy-MetaData
 * request header and reads the icy-metaint interval. It then loops: skip that many audio bytes,
 * read one length byte, read that many 16-byte units of metadata, and pass the text to parseTitle.
 * New titles and errors are posted to the listener on the main looper, and post drops them once
 * stop has been called. stop also disconnects the connection, which ends a blocked read.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ICY metadata of an audio stream and reports each new StreamTitle on the main thread.
 */
final class StreamMetadataReader {
    interface Listener {
        void onMetadata(StreamMetadata metadata);

        /**
         * Code -1: the connection or a read failed; -3: the stream sends no metadata.
         */
        void onError(String message, int code);
    }

    private final String url;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;
    /**
     * Volatile so that stop, called on another thread, sees the connection opened by the reader
     * thread; it is null until read assigns it.
     */
    private volatile HttpURLConnection connection;

    StreamMetadataReader(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    void start() {
        // stopped is never cleared, so once stop has run, a later start delivers no callbacks.
        new Thread(this::read, "StreamMetadataReader").start();
    }

    /**
     * Ends the reading; no callback follows.
     */
    void stop() {
        stopped = true;
        final HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    private void read() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // An HTTP status of 400 or more becomes an IOException and so reaches the listener
            // with code -1.
            if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
            // getHeaderFieldInt gives 0 when the header is missing or not a number, and that case
            // is reported as code -3.
            final int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                post(() -> listener.onError("The stream sends no metadata", -3));
                return;
            }
            final DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            final byte[] audio = new byte[metaInt];
            String lastTitle = null;
            while (!stopped) {
                in.readFully(audio);
                // The length byte counts 16-byte units: 0 means no metadata this time, 2 means 32
                // bytes, and 255 means at most 4080 bytes.
                final byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                final String title = parseTitle(new String(block, StandardCharsets.UTF_8));
                // An empty block parses to null and is skipped, and a title equal to the last one
                // is not sent again.
                if (title != null && !title.equals(lastTitle)) {
                    lastTitle = title;
                    post(() -> listener.onMetadata(new StreamMetadata(title)));
                }
            }
        } catch (IOException e) {
            // A disconnect from stop also lands here; its error is posted but dropped, because
            // stopped is already true.
            post(() -> listener.onError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), -1));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The title of a block like "StreamTitle='Artist - Song';StreamUrl='';", or null without one.
     */
    static String parseTitle(String block) {
        // For "StreamTitle='Artist - Song';StreamUrl='';" the title starts at index 13, the length
        // of "StreamTitle='", and ends at the first "';" after it, giving "Artist - Song";
        // "StreamTitle='';" gives an empty string, not null.
        final int start = block.indexOf("StreamTitle='");
        if (start < 0) return null;
        final int end = block.indexOf("';", start + 13);
        return end < 0 ? null : block.substring(start + 13, end);
    }

    private void post(Runnable callback) {
        mainHandler.post(() -> {
            // stopped is checked when the callback runs, not when it is posted, so a callback
            // queued just before stop is also dropped.
            if (!stopped) callback.run();
        });
    }
}
