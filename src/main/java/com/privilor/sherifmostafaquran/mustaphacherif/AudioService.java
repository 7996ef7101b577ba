/*
 * Static holder for the current playlist. Both callbacks simply replace it, and the volatile field
 * makes the newest one visible to every thread.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Keeps the playlist that audio is served from.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {}

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
