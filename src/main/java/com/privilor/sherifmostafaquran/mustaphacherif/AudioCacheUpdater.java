/*
 * Records a finished download: it sets the entry's path, marks it cached and DOWNLOADED, and saves
 * the whole cache file. When a map is registered under the file name, that live map is edited, so
 * the running cache sees the change. Otherwise the file is read into a temporary map just for this
 * update. The outcome is broadcast as SAVED or ERROR with every extra of the request copied over,
 * and it runs as a foreground service like the saver.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map registered under
 * that name, else the file read in) and saves the file. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 3, distinct from the saver's 2.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast at all.
        if (intent == null
                || !"com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.KEY");
        final String path = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            // This temporary map is never registered and is discarded after saving; it has no
            // deletion listener, so files it evicts are deleted unreported.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts out empty.
                }
            }
            // Path and flag are set before status, so a status listener on a live map sees the
            // entry already complete; each setter may create the entry and evict another.
            cacheMap.setPath(key, path);
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saving writes every entry of the map, not just this one.
            cacheMap.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
