/*
 * Drives the player activity through a full create-to-destroy cycle twice against one shared
 * AndroidHost, waiting each time for the grid and the playlist manager to settle before printing
 * the status and the visible titles.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, twice, and prints the track titles that the screen shows:
 * expanded from the built-in arrays on the first start, loaded from the saved file on the next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        final AndroidHost host = new AndroidHost();
        for (String start : new String[] {"first start", "next start"}) {
            final ActivityController<Audioplayer_1610892308_a2e67fab48> controller =
                    Robolectric.buildActivity(Audioplayer_1610892308_a2e67fab48.class).setup();
            final RecyclerView grid = controller.get().findViewById(R.id.track_grid);
            // Waits until the grid has at least one child and the manager reports no saving or
            // expanding, with a limit of 10000.
            host.runUntil(() -> grid.getChildCount() > 0 && !Audioplayer_1610892308_a2e67fab48_PlaylistManager
                    .isSavingOrExpanding(controller.get()), 10000);
            System.out.println(start + ": " + Audioplayer_1610892308_a2e67fab48_PlaylistManager
                    .readStatus(controller.get()));
            for (int i = 0; i < grid.getChildCount(); i++) {
                // The cast expects every grid child to be a TextView; any other view throws
                // ClassCastException.
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
            // Tears the activity down so the next pass builds a fresh one.
            controller.pause().stop().destroy();
        }
    }
}
