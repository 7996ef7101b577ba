/*
 * Names the states of loading, expanding and saving a playlist, plus UNKNOWN; loading and
 * expanding each have a cancelled state, saving has none.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

/**
 * What the playlist manager last did with the playlist. The names are stored in shared
 * preferences, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
