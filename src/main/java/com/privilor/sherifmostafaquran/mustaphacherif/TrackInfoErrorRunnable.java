/*
 * Failure path beside TrackInfoDialogCallback: both first remove dialog 3, but this one ends with
 * a long toast instead of showing dialog 2.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1610892308_a2e67fab48 player;

    TrackInfoErrorRunnable(Audioplayer_1610892308_a2e67fab48 player) {
        this.player = player;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        // The player itself serves as the toast's Context.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
