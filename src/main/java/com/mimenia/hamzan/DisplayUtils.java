/*
 * Compares the display's current width with its shorter side to tell whether the screen is wider
 * than it is tall.
 */
package com.mimenia.hamzan;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True when the current width is wider than the reference width, as in landscape.
     */
    public static boolean shouldFitColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }

    /**
     * The display's width in portrait, its shorter side, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080x1920 portrait display and the same display turned to 1920x1080 both give
        // 1080, so shouldFitColumns is false in portrait and true in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
