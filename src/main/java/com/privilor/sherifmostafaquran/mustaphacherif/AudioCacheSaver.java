/*
 * Writes the map already registered with AudioCacheService under a file name back to that
 * app-private file; nothing is loaded here. The result is broadcast as SAVED or ERROR with the
 * file name. The service runs in the foreground with a notification on the audio_cache channel,
 * which keeps the process alive while it writes.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. It is
 * started as a foreground service, on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 2; the updater uses 3 on the same channel, so their notifications stay
        // separate.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null map, meaning none is registered under filename, skips the write.
        final AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR covers both a missing map and a failed write, and receivers cannot tell the two
        // apart.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
