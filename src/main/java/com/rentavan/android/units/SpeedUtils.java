/*
 * Formats a pace given in decimal minutes as minutes:seconds, with seconds padded to two digits.
 */
package com.rentavan.android.units;

public class SpeedUtils {

	private static final String COLON = ":";
	private static final String ZERO = "0";
	private static final int TEN = 10;

	private static final int SIXTY = 60;
	private static final double MICROS = 1000000.0;

	/**
	 * Non-positive pace returns null. Seconds are truncated, not rounded: 4.05 gives 243 s and
	 * "4:03", while 4.5083 gives about 270.5 s and "4:30".
	 */
	public static String formatPace(double pace) {
		if (pace <= 0) {
			return null;
		}

		 // rounded to the microsecond first, so floating error (4.05 * 60 = 242.999...) costs
		 // no second
		 double total = Math.rint(SIXTY * pace * MICROS) / MICROS;
		 int minutes = (int) Math.floor(total / SIXTY);
		 int seconds = (int) (total - SIXTY * minutes);
		 StringBuilder sb = new StringBuilder();
		 sb.append(minutes);
		 sb.append(COLON);
		 if (seconds < TEN) {
			 sb.append(ZERO);
		 }
		 sb.append(seconds);

		 return sb.toString();
	}


}
