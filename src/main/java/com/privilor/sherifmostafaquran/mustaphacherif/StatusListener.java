/*
 * Declares one callback that takes the entry's key and its new CacheItem.Status.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
