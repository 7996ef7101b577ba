/*
 * Runs on the IntentService worker thread, one request at a time. It fills a fresh AudioCacheMap
 * from the saved file and hands it to AudioCacheService. It then reports the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR and which carries the file name
 * and the merge-and-delete flag back.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.privilor.sherifmostafaquran.mustaphacherif.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // The new map has no deletion listener, so an entry evicted while loading still has
            // its cached file deleted but nobody is told.
            final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.load(this, filename);
            // Reached only when the whole file was read, so a partly read map is never registered.
            AudioCacheService.registerCache(filename, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is not used here; it is echoed back unchanged, false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
