package com.rentavan.android;

public class SpeedUtils {
    private static final String ZERO = "0";
    private static final String COLON = ":";
    private static final int SIXTY = 60;
    private static final int TEN = 10;

    /**
     * Formats decimal minutes as m:ss. 5.25 gives "5:15" and 4.05 gives "4:03"; seconds are
     * truncated. Zero or negative pace returns null.
     */
    public static String formatPace(double pace) {
        String formattedPace = null;
        if (!(pace <= 0)) {
            int min = (int) Math.floor(pace);
            int seconds = (int) ((pace - min) * SIXTY);
            formattedPace = min + COLON + (seconds < TEN ? ZERO : "") + seconds;
        }
        return formattedPace;
    }
}
