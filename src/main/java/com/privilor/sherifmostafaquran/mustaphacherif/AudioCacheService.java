/*
 * Runs a bound and started Android service that owns the in-memory audio cache map for the current
 * cache file. It coordinates four background workers through local broadcasts: a downloader, a
 * loader, a saver and an updater. Requests arrive either as start intents or as direct calls on
 * the AudioCacheHost methods. Each status change in the map stamps lastChangeTime and is
 * rebroadcast, so later saves can tell whether anything is unsaved. Loads and saves in flight are
 * tracked by filename, and their results come back to receivers that onCreate registers and
 * onDestroy removes. Maps are shared by name through a static registry, and a foreground
 * notification stays up while activeDownloads is above zero.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheHost {
    /**
     * Capacity passed to every AudioCacheMap this service builds, whether at construction, in
     * onCreate or when switching to an unregistered file.
     */
    static int defaultCacheSize() { return 1024; }
    /**
     * Static, so it is shared by every instance in the process. It stays null until the first
     * registerCache call, which is why getCache checks for null before reading it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * currentFilename names the file whose map is cacheMap, and is empty until one is chosen.
     * pendingLoadFilename names a load to start once the running save reports any result.
     * startLoader or a matching LOADED result clears it.
     */
    private String currentFilename = "", pendingLoadFilename = "";
    /**
     * lastChangeTime > lastSaveTime means unsaved changes. Both start at 0, so nothing counts as
     * changed before the first status change. A SAVED result sets lastSaveTime to saveStartTime, the
     * time that save was started, so a change made while the saver runs stays unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Incremented once per queued download by startForegroundNotification and decremented once per
     * finish, cancel or error of a current or pending key. decrementActiveDownloads clamps it at
     * zero, and reaching zero ends foreground mode.
     */
    private int activeDownloads;
    /**
     * Keys whose downloads were requested here or reported as downloading. isPending consults it
     * so requestDownload does not queue a key twice. removePending sets it to null when it
     * empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver is created and registered in onCreate only while null, and is unregistered and
     * nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Names of the load and the save in flight, empty when idle. startLoader and startSaver refuse
     * a second run for the same name, and the receivers ignore results for any other name.
     */
    private String loadingFilename, savingFilename;

    /**
     * Given to every map this service creates or adopts. A success broadcasts DELETED; a failure
     * broadcasts ERROR with a message that names the path.
     */
    private AudioCacheMap.FileDeletionListener deletionListener = (key, path, success) -> {
        if (success) sendDeleted(key, path);
        else sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Stamping lastChangeTime on every status change makes hasChangedSinceSave true until a save
     * started later succeeds. Only then is the change rebroadcast and forwarded to the external
     * listener, if one is set.
     */
    private StatusListener internalStatusListener = (key, status) -> {
        updateLastChangeTime();
        sendStatusChanged(key, status);
        if (this.externalStatusListener != null) this.externalStatusListener.onStatusChanged(key, status);
    };

    /**
     * The map is built here with its deletion listener but without a status listener; onCreate
     * attaches internalStatusListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deletionListener);
    LocalBroadcastManager broadcastManager;
    private StatusListener externalStatusListener;

    /**
     * Each call must be matched by exactly one decrementActiveDownloads. Reusing the same
     * notification id replaces the notification that is shown instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void updateLastChangeTime() { lastChangeTime = System.currentTimeMillis(); }

    /**
     * STATUS carries the enum's name as a string, not the enum itself.
     */
    private void sendStatusChanged(String key, CacheItem.Status status) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Hands a finished download that belongs to a cache file other than the current one to the
     * updater service. If any of the three strings is null or empty, nothing happens.
     */
    private void startUpdaterService(String filename, String key, String path, Intent passthroughExtras) {
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) return;
        Intent updaterIntent = new Intent("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // The download result's extras are copied first, so the three explicit extras below
        // overwrite any same-named ones. Extras such as AUTOPLAY and AUTOPLAY_INTENT still travel
        // through to the updater.
        if (passthroughExtras != null) updaterIntent.putExtras(passthroughExtras.getExtras());
        updaterIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.KEY", key);
        updaterIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A null map unregisters the name, an empty or null name is ignored, and the registry is
     * created on first use.
     */
    static public void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheMap != null) cacheRegistry.put(filename, cacheMap);
        else cacheRegistry.remove(filename);
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    static public AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Writes a "notfound_" + filename flag to the private preferences. requestLoad checks this
     * flag and skips the file from then on. apply() writes in the background.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putBoolean("notfound_" + filename, true);
        ed.apply();
    }

    /**
     * A request for the file that is already saving is dropped, not queued. The saver receives
     * only the filename, so the map is registered under that name before the saver starts.
     * saveStartTime is taken now, so any change made after this moment stays newer than
     * lastSaveTime even after SAVED.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) return;
        if (filename.equals(savingFilename)) return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        saveIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * A duplicate request for the file already loading is ignored. The result arrives in
     * AudioCacheLoaderReceiver, which adopts it only if the filename is still current.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        // The queued load is now running, so the queue entry is cleared.
        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    /**
     * If no map is registered for filename, a fresh map is created, registered and loaded. The
     * later LOADED result calls this again with restoreData true. A registered map is adopted
     * instead, and its listeners are rewired to this service.
     */
    private void setCurrentFile(String filename, boolean restoreData) {
        AudioCacheMap incomingCache = getCache(filename);
        if (incomingCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deletionListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            incomingCache.deletionListener = deletionListener;
            incomingCache.statusListener = internalStatusListener;
            // restoreData is false when switching between two named files, after the old one was
            // saved, so the old file's entries are not merged into the new one. It is true on the
            // first naming of a file and when the current file's load arrives.
            if (restoreData && cacheMap != null && incomingCache != cacheMap)
                incomingCache.mergeFrom(cacheMap);
            cacheMap = incomingCache;
        }
        currentFilename = filename;
    }

    // Takes over a loaded cache of another file, then deletes that file and marks it as gone.
    private boolean mergeAndDelete(String filename) {
        // The current file is never merged away and deleted, and an unloaded file cannot be
        // merged, so both cases return false.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) return false;
        AudioCacheMap incomingCache = getCache(filename);
        if (incomingCache == null) return false;
        incomingCache.deletionListener = deletionListener;
        incomingCache.statusListener = internalStatusListener;
        // The current entries are merged into the other file's map. That map then becomes current
        // and is registered under currentFilename, and the other name is unregistered below.
        if (incomingCache != cacheMap && cacheMap != null) incomingCache.mergeFrom(cacheMap);
        cacheMap = incomingCache;
        registerCache(currentFilename, cacheMap);
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs asynchronously and its result is ignored.
        File f = getFileStreamPath(filename);
        String path = f.getAbsolutePath();
        if (f.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(deleted -> {});
            //noinspection deprecation
            deleteTask.execute(path);
        }
        // The not-found mark is written whether or not a file existed, so requestLoad will not
        // load this name again.
        markNotFound(this, filename);
        registerCache(filename, null);
        return true;
    }

    /**
     * This always saves the current map, under whatever name is passed.
     */
    private void saveCacheFile(String filename) { startSaver(filename, cacheMap); }

    /**
     * Example: a save starts at 1000, a status change happens at 1005, and SAVED arrives at 1010.
     * lastSaveTime becomes 1000, which is less than 1005, so hasChangedSinceSave stays true.
     */
    private void updateLastSaveTime() { lastSaveTime = saveStartTime; }

    /**
     * Strictly greater, so a change in the same millisecond as the save's start counts as saved.
     */
    private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime; }

    /**
     * Sent by requestDownload when the file is already on disk. It carries the same FROM_URI and
     * TO_PATH extras as DOWNLOADED.
     */
    private void sendAlreadyInCache(String uri, String path) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDownloaded(String uri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void sendLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void sendDeleted(String uri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * A generic error with an empty FILE and no message. It is used for loader and saver failures,
     * and for downloader errors that carry no message.
     */
    final void sendError() {
        Intent errorIntent = new Intent ();
        errorIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void sendErrorFor(String key, String message) {
        Intent errorIntent = new Intent ();
        errorIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void sendCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is dropped once empty, so the next addPending allocates a new one and isPending
     * returns false meanwhile.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Example: with two downloads running the count is 2. The first finish lowers it to 1 and the
     * notification stays. The second lowers it to 0, which starts a save if anything changed and
     * removes the notification. Extra decrements are clamped, so the count never goes negative.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The id "audio_cache" must match the one
        // used in getDownloadNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel background = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            background.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            background.setShowBadge(false);
            background.enableLights(false);
            background.enableVibration(false);
            notificationManager.createNotificationChannel(background);
        }
        // A map set before onCreate is kept; only null or the shared EMPTY placeholder is
        // replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deletionListener);
        }
        cacheMap.statusListener = internalStatusListener;
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // No save counts as in flight when the service is created. The same reset is applied
            // to loadingFilename below.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond keeping the service started, and unknown actions
        // fall through. START_NOT_STICKY means the system does not recreate the service after
        // killing it unless start intents are still pending.
        String action = intent.getAction();
        switch (action) {
            case "com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.action.START":
                break;
            case "com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.action.SAVE_CACHE": {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                // An empty FILENAME falls back to the current file. If both are empty, startSaver
                // ignores the request.
                if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                boolean onlyIfChanged = intent.getBooleanExtra(
                        "com.privilor.sherifmostafaquran.mustaphacherif.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save is skipped when nothing changed after the
                // start of the last successful save.
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveCacheFile(filename);
                }
                break;
            }
            case "com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.action.LOAD_CACHE": {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                // Uses the same fallback as saving; startLoader ignores empty names and loads
                // already in flight.
                startLoader(filename);
                break;
            }
            case "com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.action.SET_ITEM": {
                break;
            }
            case "com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.action.DOWNLOAD": {
                String from = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY_INTENT");
                // The boolean result of requestDownload is discarded for intent-driven requests.
                requestDownload(from, overwrite, autoplay, autoplayIntent);
                break;
            }
            case "com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.action.DELETE": {
                String from = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI");
                deleteCached(from);
                break;
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent removeIntent) {
        super.onTaskRemoved(removeIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results that arrive later, including the SAVED for the
        // save started below, no longer reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets persistIfChanged below start a save even if one for the
            // same file was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistIfChanged();
        // The map can stay in the static registry, so its listeners are detached to stop it
        // calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds.
        return true;
    }

    /**
     * These AudioCacheHost accessors delegate to cacheMap. After onDestroy, when cacheMap is null,
     * they return false, "" or CacheItem.empty(), and the setters do nothing.
     */
    @Override
    public final boolean hasEntry(String key)     { return cacheMap != null && cacheMap.hasEntry(key); }

    @Override
    public final boolean isCached(String key)     { return cacheMap != null && cacheMap.isCached(key); }

    @Override
    public final String getFilePath(String key)   { return cacheMap != null ? cacheMap.getFilePath(key) : ""; }

    @Override
    public final String getFileName(String key)   { return cacheMap != null ? cacheMap.getFileName(key) : ""; }

    @Override
    public final String getCacheDirectory()       { return cacheMap != null ? cacheMap.getDirectory() : ""; }

    @Override
    public final CacheItem getItem(String key)    { return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty(); }

    @Override
    public final void setPriority(String key, int priority, CacheItem.Status binding) {
        if (cacheMap != null) cacheMap.setPriority(key, priority, binding);
    }

    @Override
    public final void setPriority(String key, int priority) {
        if (cacheMap != null) cacheMap.setPriority(key, priority);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    /**
     * If the name is already current, nothing happens. If no name was set yet, the map gathered so
     * far is merged into the new file's map.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            // Otherwise the old map is registered and saved under the old name before the switch,
            // which then happens without merging.
            registerCache(currentFilename, cacheMap);
            saveCacheFile(currentFilename);
        }
        setCurrentFile(filename, false);
    }

    @Override
    public final void requestLoad(String filename) {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
        if (notFound) return;
        if (filename.equals(currentFilename)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME", filename);
        loadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
    }

    /**
     * Starts a save of the current file only when there are unsaved changes. It runs when the last
     * active download ends and in onDestroy.
     */
    private void persistIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public final boolean download(String key) {
        // A plain download: no overwrite, no autoplay and no callback.
        return requestDownload(key, false, false, null);
    }

    @Override
    public final boolean requestDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent onDownloaded) {
        // A pending key returns true without queuing again. A missing map or empty key returns
        // false, and so does having no network, further down.
        if (isPending(key)) return true;
        if (cacheMap == null || key == null || key.length() <= 0) return false;
        // A cached entry whose file still exists is marked READY and announced as ALREADY_IN_CACHE
        // with no download. A cached entry whose file is missing falls through and is downloaded
        // again.
        if (!overwrite && cacheMap.isCached(key)) {
            String path = cacheMap.getFilePath(key);
            if (new File(path).exists()) {
                cacheMap.setStatus(key, CacheItem.Status.READY);
                sendAlreadyInCache(key, path);
                return true;
            }
        }
        if (!NetworkUtils.isNetworkAvailable())
            return false;
        // Setting QUEUED goes through internalStatusListener, so it counts as a change. setPath is
        // called before getFilePath is read for TO_PATH.
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String temp = cacheMap.getTempPath(key);
        cacheMap.setPath(key, temp);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI", key);
        downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH", cacheMap.getFilePath(key));
        downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY", autoPlay);
        // This tags the download with the file that is current now. If the current file changes
        // before the download ends, FileDownloaderReceiver sees a different name and routes the
        // result to the updater.
        downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TIMESTAMP", System.currentTimeMillis());
        if (onDownloaded != null) {
            downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY_INTENT", onDownloaded);
        }
        // OVERWRITE is always sent as false. The overwrite argument only affects the cache check
        // above.
        downloadIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The count rises before the downloader starts, and the key becomes pending. The matching
        // decrement comes with the key's DOWNLOADED, CANCELLED or ERROR result.
        startForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());
        startService(downloadIntent);
        addPending(key);
        return true;
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items send a cancel. The outcome comes back as a CANCELLED
        // broadcast to FileDownloaderReceiver, which releases the pending key.
        if (cacheMap == null || key == null || key.length() <= 0) return;
        CacheItem.Status status = cacheMap.getStatus(key);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI", key);
            cancelIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    @Override
    public final boolean deleteCached(String key) {
        // Returns false for a missing map, an empty key or an entry that is not cached. Otherwise
        // it returns true at once, even though the delete is asynchronous and a later failure is
        // reported only through an ERROR broadcast.
        if (cacheMap == null || key == null || key.length() <= 0 || !cacheMap.isCached(key)) return false;
        String path = cacheMap.getFilePath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The map is held here, as the service may be destroyed before the delete ends.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask deleteTask = new FileDeleteTask(deleted -> {
                    if (deleted) {
                        map.setFlag(key, false);
                        map.setStatus(key, CacheItem.Status.READY);
                        sendDeleted(key, path);
                    } else {
                        sendErrorFor(key, this.getString(R.string.unable_to_delete_file, path));
                    }
                });
                deleteTask.execute(path);
            } else {
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Built once and shared by all downloads. PROGRESS updates overwrite its text and progress,
     * and setOnlyAlertOnce keeps those updates silent.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A backslash is searched only when no '/' is found. Examples: "a/b/c.mp3" gives "c.mp3",
     * "c.mp3" is returned unchanged, and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0) slash = path.lastIndexOf('\\');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * ArraySet ignores duplicates, so re-adding a key on DOWNLOADING leaves a single entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles the updater's results for downloads that finished under a non-current cache file.
     * SAVED may fire the autoplay intent and broadcasts DOWNLOADED. CANCELLED and ERROR only
     * release a still-pending key, without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.PATH");
                    if (intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY", false)) {
                        PendingIntent onDownloaded = intent.getParcelableExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY_INTENT");
                        if (onDownloaded != null) {
                            try {
                                // send() throws CanceledException if the PendingIntent was
                                // cancelled. The exception is ignored so the bookkeeping below
                                // still runs.
                                onDownloaded.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // If FileDownloaderReceiver already released the key because the current map
                    // had an entry for it, the key is no longer pending and the count is not
                    // lowered twice.
                    if (isPending(key)) {
                        removePending(key);
                        sendDownloaded(key, path);
                        decrementActiveDownloads();
                        return;
                    }
                    sendDownloaded(key, path);
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    decrementActiveDownloads();
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * isCurrentFile is computed once per broadcast from the filename tag the download was started
     * with.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String receivedFilename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache file are handed to the updater once finished.
            boolean isCurrentFile = receivedFilename != null && receivedFilename.equals(currentFilename);
            if ("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI");
                // Accepted for the current file or for any key the current map knows. The key is
                // re-added to pending, but activeDownloads is not raised here.
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.hasEntry(key))) {
                    String path = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if rather than an else-if; the actions differ, so at most one
            // branch runs.
            if ("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                // The current map is updated, and DOWNLOADED is broadcast, whenever it has an
                // entry for the key, even when the download was tagged with another file.
                boolean inCurrent = isCurrentFile || cacheMap.hasEntry(key);
                if (inCurrent) {
                    String path = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH");
                    cacheMap.setFlag(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY", false)) {
                        PendingIntent onDownloaded = intent.getParcelableExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.AUTOPLAY_INTENT");
                        if (onDownloaded != null) {
                            try {
                                onDownloaded.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // This is read before removePending, which would make isPending false.
                    boolean wasActive = isCurrentFile || isPending(key);
                    removePending(key);
                    sendDownloaded(key, path);
                    if (wasActive) {
                        decrementActiveDownloads();
                    }
                }
                // For another file, the updater is started even if the current map was also
                // updated above, so that file's record is updated as well.
                if (!isCurrentFile) {
                    String path = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH");
                    startUpdaterService(receivedFilename, key, path, intent);
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI");
                // Only the notification changes; no cache status is touched. Example: 512000 of
                // 1024000 bytes to ".../c.mp3" shows a half-filled bar labelled "c.mp3".
                if (key == null || key.length() <= 0 || !(isCurrentFile || cacheMap.hasEntry(key)))
                    return;
                long progressBytes = intent.getLongExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.TO_PATH");
                String filename = path != null ? baseName(path) : "";
                Notification notification = getDownloadNotificationBuilder().setContentText(filename)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Using the startForeground id updates the foreground notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                boolean inCurrent = isCurrentFile || cacheMap.hasEntry(key);
                // The status becomes CANCELLED only in the current map. The count is lowered for
                // current-file or pending keys, each at most once, because removePending runs
                // first.
                if (!inCurrent && !isPending(key)) return;
                if (inCurrent) cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                if (isCurrentFile || isPending(key)) {
                    removePending(key);
                    decrementActiveDownloads();
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                boolean inCurrent = isCurrentFile || cacheMap.hasEntry(key);
                if (!inCurrent && !isPending(key)) return;
                if (inCurrent) cacheMap.setStatus(key, CacheItem.Status.ERROR);
                // A message present gives a keyed error with that text; otherwise the generic
                // sendError is used.
                String errorMessage = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    sendErrorFor(key, errorMessage);
                } else
                    sendError();
                if (isCurrentFile || isPending(key)) {
                    removePending(key);
                    decrementActiveDownloads();
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED has three cases: a merge-and-delete load from requestLoad, the current file's
            // own load, and a load for a file that is no longer current.
            if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                if (intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.MERGE_AND_DELETE", false)) {
                    // Only a merge that took place stamps a change, so the merged content is saved
                    // by the next persist, and is broadcast as LOADED.
                    if (mergeAndDelete(filename)) {
                        updateLastChangeTime();
                        sendLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // restoreData true merges the map built while loading into the loaded one
                    // before it becomes current.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                    updateLastChangeTime();
                    sendLoaded(filename);
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    loadingFilename = "";
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                // Only the load in flight is reported; cancellations for other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                // A missing merge source is marked so requestLoad stops asking for it. For the
                // current load, a generic error is sent instead.
                if (intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped silently.
                if (!intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Only the result for the latest save (savingFilename) counts. lastSaveTime advances only on
     * SAVED, to the time that save was started, so a cancelled or failed save leaves the changes
     * flagged as unsaved. Whatever the outcome, a queued pendingLoadFilename is loaded afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                // A save of a different file started meanwhile overwrites savingFilename, so the
                // earlier save's result is ignored here and lastSaveTime does not advance.
                if (filename != null && filename.equals(savingFilename)) {
                    updateLastSaveTime();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // startLoader skips a load already in flight without clearing the queue,
                        // so the explicit clear below still empties it.
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Rebroadcast under the cache's own CANCELLED action, with the same FILENAME
                    // extra used for loader cancellations.
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.privilor.sherifmostafaquran.mustaphacherif.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.privilor.sherifmostafaquran.mustaphacherif.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save is announced only as the generic error, with an empty FILE.
                    sendError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

}
