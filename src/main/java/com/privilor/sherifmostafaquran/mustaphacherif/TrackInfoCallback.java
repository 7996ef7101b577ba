/*
 * One-method callback for a track's TrackInfo; the implementation in this package also accepts
 * null.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
