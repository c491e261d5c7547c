/*
 * Formats a double for display with one of two string resources, picked by whether the value
 * reaches 100.
 */
package com.rentavan.android.widget;

import android.content.Context;

import com.rentavan.android.R;

public class ViewUtils {

    private static final int ALLOWED_FLOAT_SIZE = 100;

    public static String formatDoubleValue(double value, Context context) {
        // The negated test also sends NaN to the first resource; e.g. 99.5 uses
        // doubleValueOneFloat and 100.0 uses doubleValueNoFloat.
        if (!(value >= ALLOWED_FLOAT_SIZE)) {
            return context.getString(R.string.doubleValueOneFloat, value);
        } else {
            return context.getString(R.string.doubleValueNoFloat, value);
        }
    }

    /**
     * Same threshold, applied to the distance-from-position texts.
     */
    public static String formatDoubleValueKm(double value, Context context) {
        if (!(value >= ALLOWED_FLOAT_SIZE)) {
            return context.getString(R.string.track_float_distance_from_your_position_txt, value);
        } else {
            return context.getString(R.string.track_distance_from_your_position_txt, value);
        }
    }
}
