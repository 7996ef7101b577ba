/*
 * Entries are bounded by cacheSize and stored as a binary file in app-private storage. Most
 * methods lock the map itself, but setStatus and put make their listener calls and file deletes
 * after leaving the lock. Every setter creates a missing entry through entry, which goes through
 * put, so any setter can evict some other entry and delete its downloaded file. load adds to
 * whatever the map already holds, and mergeFrom shares CacheItem objects with the other map rather
 * than copying them.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries by key, the key being the audio file's URL. Entries keep the order in which
 * they were added, so the oldest of equal priority is dropped first once cacheSize is passed.
 */
public class AudioCacheMap {
    /**
     * Called after eviction tried to delete the dropped entry's file; success is the result of
     * File.delete.
     */
    interface FileDeletionListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map of size zero; put on it keeps only the newest entry, since eviction never picks
     * the entry just put.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Null means status changes go unreported; it is read under the lock in setStatus and called
     * outside it.
     */
    StatusListener statusListener;
    FileDeletionListener deletionListener;
    private final int cacheSize;
    /**
     * Putting a key that is already present replaces its item but keeps the key's original
     * position in the order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int cacheSize, FileDeletionListener deletionListener) {
        this.cacheSize = cacheSize;
        this.deletionListener = deletionListener;
    }

    synchronized boolean hasEntry(String key) { return items.containsKey(key); }

    /**
     * True only when the entry exists and its flag is set; the updater sets flag on a finished
     * download, and eviction deletes a file only when flag is set.
     */
    synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * Empty string rather than null for a missing key, so getFileName and callers can work on it
     * without a null check.
     */
    synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * Takes the text after the last slash, so "/x/Music/a.mp3" gives "a.mp3"; with no slash
     * lastIndexOf gives -1 and the whole path comes back, and a missing key gives "".
     */
    synchronized String getFileName(String key) {
        final String path = getFilePath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A missing key yields a fresh CacheItem, so changing it does not touch the map.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A missing key reads as READY, CacheItem's default status.
     */
    synchronized CacheItem.Status getStatus(String key) { return getItem(key).status; }

    /**
     * Like every setter here, this creates the entry when absent, which can evict another entry.
     */
    synchronized void setPath(String key, String path) { entry(key).path = path; }

    synchronized void setFlag(String key, boolean flag) { entry(key).flag = flag; }

    synchronized void setPriority(String key, int priority) { entry(key).priority = priority; }

    /**
     * Sets the priority only while the entry's status is binding.
     */
    synchronized void setPriority(String key, int priority, CacheItem.Status binding) {
        // A new entry starts READY, so passing READY as binding applies the priority to a fresh
        // entry.
        final CacheItem item = entry(key);
        if (item.status == binding) item.priority = priority;
    }

    /**
     * Not a synchronized method, so that the listener can run after the lock is released.
     */
    void setStatus(String key, CacheItem.Status status) {
        final StatusListener listener;
        synchronized (this) {
            final CacheItem item = entry(key);
            // An unchanged status returns early, so the listener only hears real changes; the
            // entry is still created if it was missing.
            if (item.status == status) return;
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * The public Music directory, where downloads go.
     */
    String getDirectory() {
        // Shared external storage rather than the app's own files; every map returns the same
        // directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The download directory plus the last path segment of the key's URL.
     */
    String getTempPath(String key) {
        // Example: a key ending in "/recitations/001.mp3" gives the Music directory plus
        // "001.mp3"; two URLs with the same last segment map to the same path.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Every entry of other goes into this map, replacing one with the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock and then put without it, so both locks
        // are never held at once. Merged entries count against this map's cacheSize and can evict.
        final ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> e : entries) put(e.getKey(), e.getValue());
    }

    /**
     * Writes the entries to the app's private file filename.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // Layout is the entry count, then for each entry in insertion order its key, path, flag,
        // status name and priority, which load reads back in the same order. MODE_PRIVATE replaces
        // any earlier file, and writeUTF caps each string at 65535 encoded bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                final CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.flag);
                out.writeUTF(item.status.name());
                out.writeInt(item.priority);
            }
        }
    }

    /**
     * Reads the app's private file filename into this map; FileNotFoundException when it is absent.
     */
    void load(Context context, String filename) throws IOException {
        // Each put takes the lock separately, so other threads can see the map while it is only
        // partly loaded. Past cacheSize, loading itself evicts entries and deletes their files.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A stored count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.flag = in.readBoolean();
                try {
                    // An unknown status name becomes an IOException, so callers handle it like any
                    // unreadable file.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.priority = in.readInt();
                put(key, item);
            }
        }
    }

    /**
     * Get-or-create used by every setter while it holds the lock; put's synchronized block is
     * reentrant, so that lock is simply taken again.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Past cacheSize, the entry with the lowest priority (the oldest of equals) other than the one
     * just put is dropped; a cached file of it is deleted and reported.
     */
    private void put(String key, CacheItem item) {
        // The entry to drop is chosen under the lock, but its file is deleted and reported after
        // the lock is released.
        String droppedKey = null;
        CacheItem dropped = null;
        synchronized (this) {
            items.put(key, item);
            // At or under the limit nothing is dropped.
            if (items.size() <= cacheSize) return;
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                // Strict less-than keeps the first of equal lowest priorities. Example: with
                // cacheSize 2 holding A at priority 1 and B at 0, putting C at 0 drops B, since C
                // is skipped as the newcomer.
                if (!e.getKey().equals(key) && (dropped == null || e.getValue().priority < dropped.priority)) {
                    droppedKey = e.getKey();
                    dropped = e.getValue();
                }
            }
            items.remove(droppedKey);
        }
        // Only an entry whose file was marked cached has a file to delete.
        if (dropped == null || !dropped.flag) return;
        final boolean deleted = new File(dropped.path).delete();
        if (deletionListener != null) deletionListener.onFileDeleted(droppedKey, dropped.path, deleted);
    }
}
