package com.privilor.sherifmostafaquran.mustaphacherif;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1610892308_a2e67fab48$19 implements Runnable {
    final Audioplayer_1610892308_a2e67fab48 player;

    Audioplayer_1610892308_a2e67fab48$19(Audioplayer_1610892308_a2e67fab48 audioplayer_1610892308_a2e67fab48) {
        this.player = audioplayer_1610892308_a2e67fab48;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
