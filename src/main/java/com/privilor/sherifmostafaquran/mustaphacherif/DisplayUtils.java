/*
 * Static helpers that read the column-adjustment setting and the display's shorter side.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {
    private DisplayUtils() {}

    /**
     * The settings' column adjustment checkbox, ticked by default.
     */
    static boolean isColumnAdjustmentEnabled(Context context) {
        // A missing key counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("column_adjustment", true);
    }

    /**
     * The display's width in portrait.
     */
    static int getReferenceWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller of width and height, so the value is the same in either orientation; for
        // example, 1080 by 1920 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
