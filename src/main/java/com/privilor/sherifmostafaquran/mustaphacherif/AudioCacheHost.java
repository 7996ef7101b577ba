/*
 * Operations a bound client gets from the audio cache service, keyed by the audio URL. The player
 * screen casts the service's binder to this type, passes its cache file name through
 * setCurrentFile on every connection, and then uses isCached, getFilePath and download.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheHost {
    boolean hasEntry(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    void setPriority(String key, int priority, CacheItem.Status binding);

    void setPriority(String key, int priority);

    void setStatus(String key, CacheItem.Status status);

    void setFlag(String key, boolean flag);

    void setCurrentFile(String filename);

    void requestLoad(String filename);

    boolean download(String key);

    boolean requestDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent onDownloaded);

    void cancelDownload(String key);

    boolean deleteCached(String key);
}
