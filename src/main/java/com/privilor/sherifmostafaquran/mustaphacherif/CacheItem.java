/*
 * Mutable record of one cache entry, shared by reference between the map and its callers. Its
 * defaults are an empty path, not cached, READY and priority 0.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * One entry of the audio cache: where its file lies, whether that file is cached, its status and
 * its priority.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean flag;
    public Status status = Status.READY;
    public int priority;

    /**
     * Stands for "no entry".
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
