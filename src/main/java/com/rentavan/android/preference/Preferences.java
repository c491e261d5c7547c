/*
 * Collects the string keys under which settings are stored, plus one helper that reads the
 * analytics consent. The keys are persisted, so changing a key's value strands any data saved
 * under the old one.
 */
package com.rentavan.android.preference;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rentavan.android.GPSiesdroidApplication;

/**
 * All the Preferences-ID's
 *
 */
public final class Preferences {

	/**
	 * Private constructor to prevent instantiation
	 */
	private Preferences() {
	}

	/**
	 * Used to store the ApplicationVersion, when started via FTU
	 */
	public static final String PREF_FIRST_START_VERSION  = "pref_first_start_version";

	public static final String PREF_MAP_TYPE = "pref_map_type";
	public static final String PREF_MAP_OVERLAY = "pref_map_overlay";

	public static final String PREF_KEEP_SCREEN_ON = "pref_keep_screen_on";
	/**
	 * Default for the keep-screen-on setting when nothing has been stored yet.
	 */
	public static final boolean PREF_KEEP_SCREEN_ON_DEFAULT = true;

	public static final String PREF_LOCALE = "pref_locale";

	public static final String PREF_TRACKING_DISPLAY = "pref_tracking_display";

	public static final String LOGIN_HASH_VALUE = "pref_hash_value";
	public static final String AUTHENTICATION_FILE = "pref_authentication_file";
	public static final String PREF_ALREADY_START = "already_started";
	public static final String PREF_LOGIN_USERNAME = "pref_login_username";
	public static final String PREF_LOGIN_PASSWORD = "pref_login_password";

	public static final String PREF_NC_ANALYTICS = "pref_nc_analytics";

	public static final String PREFERRED_TRACK_TYPE = "preferred_track_type";

	public static final String DP_OPTIMIZATION = "douglas_peucker";

	public static boolean isAnalytics() {
		// Reads the default shared preferences through the application instance, so callers need
		// no context argument.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSiesdroidApplication.ref());
		// Consent that was never set counts as false.
		return prefs.getBoolean(PREF_NC_ANALYTICS, false);
	}
}
