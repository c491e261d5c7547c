/*
 * Formats a pace given in decimal minutes as minutes:seconds, with the seconds padded to two
 * digits.
 */
package com.rentavan.android;

public class SpeedUtils {
    private static final String ZERO = "0";
    private static final String COLON = ":";
    private static final int SIXTY = 60;
    private static final int TEN = 10;
    private static final double MICROS = 1000000.0;

    /**
     * Returns null for zero or negative pace. Fractional seconds are truncated, so 4.5083 gives
     * 270.498 s and "4:30".
     */
    public static String formatPace(double pace) {
        String formattedPace = null;
        if (!(pace <= 0)) {
            // rounded to the microsecond first, so floating error (4.05 * 60 = 242.999...) costs
            // no second
            double total = Math.rint(pace * SIXTY * MICROS) / MICROS;
            int min = (int) Math.floor(total / SIXTY);
            int seconds = (int) (total - min * SIXTY);
            formattedPace = min + COLON + (seconds < TEN ? ZERO : "") + seconds;
        }
        return formattedPace;
    }
}
