/*
 * Static readers of two grid layout values kept in resources, so the values can change with
 * resource qualifiers such as screen size. Nothing is cached: every call reads through the given
 * Context.
 */
package com.obtavex.terlengkap.novia;

import android.content.Context;

/**
 * Display settings from the app's resources.
 */
public final class DisplayUtils {
    /**
     * Whether grids pick their number of columns from their width.
     */
    public static boolean isAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width, in pixels, that a grid's minimum number of columns share.
     */
    public static int getPreferredWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels by rounding, and gives at
        // least 1 for any nonzero size.
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_width);
    }
}
