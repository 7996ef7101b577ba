/*
 * Immutable holder of artist, album and genre, which TrackInfoDialogCallback copies into the
 * player's info fields.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * Tags read from a track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
