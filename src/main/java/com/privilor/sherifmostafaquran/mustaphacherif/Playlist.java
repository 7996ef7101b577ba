/*
 * Holds an immutable playlist and two helpers around it. Builder collects AudioItem tracks.
 * Storage reads the playlist from, or writes it to, a JSON file in the app's private storage. Both
 * helpers keep a small state that another thread may set to CANCELLED; their loops check it
 * between items and stop early, and the locked build, begin and finish steps never overwrite a
 * cancel with a later state. Storage.load builds through a Builder, adding tracks straight to its
 * list, and Storage.save needs a playlist, given to the constructor or left by a load.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, language, author, notes, image and tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String language;
    public final String author;
    public final String notes;
    public final String img;
    public final List<AudioItem> tracks;

    private Playlist(String id, String title, String language, String author, String notes, String img,
                     List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.language = language;
        this.author = author;
        this.notes = notes;
        this.img = img;
        // The list is wrapped, not copied; build hands in a fresh copy, so later builder changes
        // never reach a built playlist.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds a playlist from parallel arrays of track data. Another thread may cancel it.
     */
    public static class Builder {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private final String id;
        private final String title;
        /**
         * Optional fields set directly by the caller before build; any left unset stay null in the
         * playlist.
         */
        public String language, author, notes, img;
        private final List<AudioItem> tracks = new ArrayList<>();
        private State state = State.PENDING;

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Stops early once cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                // Only the first call moves PENDING to RUNNING; a finished builder keeps FINISHED
                // and still adds tracks, and a cancelled one adds none.
                if (state == State.PENDING) state = State.RUNNING;
            }
            // Cancel is checked before each track, so a cancel partway keeps the tracks added so
            // far. The four arrays are read at the same index, so each must be at least as long as
            // files, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public synchronized Playlist build() {
            // A cancelled builder still returns a playlist, with whatever tracks were added, and
            // its state stays CANCELLED.
            if (state != State.CANCELLED) state = State.FINISHED;
            return new Playlist(id, title, language, author, notes, img, new ArrayList<>(tracks));
        }

        public synchronized void cancel() { state = State.CANCELLED; }

        public synchronized boolean isCancelled() { return state == State.CANCELLED; }

        public synchronized boolean isRunning() { return state == State.RUNNING; }

        public synchronized boolean isPending() { return state == State.PENDING; }
    }

    /**
     * Loads a playlist from, and saves it to, a private file of the app (JSON). Another thread may
     * set state to CANCELLED, which a running load honours and a save honours only before it begins.
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        /**
         * Volatile so a CANCELLED written by another thread, without the lock, is seen by the read
         * and parse loops below.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds read from the file by load, or the save time set by save.
         */
        public long timestamp;
        private Playlist playlist;

        public Storage() {}

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when there is no such file, IOException when reading it fails or
         * it is malformed.
         */
        public void load(Context context, String filename) throws IOException {
            // A Storage cancelled before load begins returns at once, leaving playlist and
            // timestamp as they were.
            if (!begin()) return;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1, and checks for a cancel between
                // chunks.
                for (int count; (count = in.read(buffer)) >= 0 && !isCancelled(); ) bytes.write(buffer, 0, count);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            // A cancel during reading returns here with state CANCELLED and nothing parsed.
            if (isCancelled()) return;
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray items = json.getJSONArray("tracks");
                final Builder builder = new Builder(json.getString("id"), json.getString("title"));
                // Absent keys read back as null. save leaves null fields out of the file, because
                // org.json's put drops a key whose value is null.
                builder.language = json.optString("language", null);
                builder.author = json.optString("author", null);
                builder.notes = json.optString("notes", null);
                builder.img = json.optString("img", null);
                // A cancel here only stops adding tracks; the lines below still store a playlist
                // with the tracks read so far, while state stays CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    builder.tracks.add(new AudioItem(item.getString("file"), item.getString("title"),
                            item.optString("description", ""), item.getString("type")));
                }
                // A missing timestamp throws JSONException too, so such a file is rejected as
                // malformed.
                timestamp = json.getLong("timestamp");
                playlist = builder.build();
                // finish changes only RUNNING, so a cancel that arrived during parsing stays
                // CANCELLED.
                finish();
            } catch (JSONException e) {
                state = State.ERROR;
                // Wrapping gives callers one IOException path for both unreadable and malformed
                // files.
                throw new IOException("Malformed playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist with timestamp set to the save time. Once begun, a save is not cut off
         * by a cancel.
         */
        public void save(Context context, String filename) throws IOException {
            // playlist must be set by now; with the no-argument constructor and no earlier load it
            // is null, and the loop throws NullPointerException.
            if (!begin()) return;
            try {
                final JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.tracks.size(); i++) {
                    final AudioItem track = playlist.tracks.get(i);
                    items.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The field is set before the write, so the in-memory timestamp equals the one
                // written to the file.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("language", playlist.language).put("author", playlist.author)
                        .put("notes", playlist.notes).put("img", playlist.img).put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            } catch (JSONException e) {
                // A JSONException sets ERROR without throwing, so the caller learns of it only
                // through hasError.
                state = State.ERROR;
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
        }

        /**
         * The context is not used; this gives null until a load succeeds, when no playlist was
         * passed in.
         */
        public Playlist toPlaylist(Context context) { return playlist; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public boolean hasError() { return state == State.ERROR; }

        public boolean isRunning() { return state == State.RUNNING; }

        public boolean isPending() { return state == State.PENDING; }

        private synchronized boolean begin() {
            // Any state other than CANCELLED starts a new run, FINISHED and ERROR included, so one
            // Storage can load or save again.
            if (state == State.CANCELLED) return false;
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish() {
            // A cancel that lands while work runs is kept rather than replaced by FINISHED.
            if (state == State.RUNNING) state = State.FINISHED;
        }
    }
}
