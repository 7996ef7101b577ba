/*
 * Immutable value for one playlist track. The player treats type "stream" as a live stream and any
 * other value as a downloadable file, and uses file as the cache key.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * One track: its file's URL, title, description and type ("file" or "stream").
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
