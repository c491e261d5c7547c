/*
 * Shows the map preferences and keeps the map type summary showing the selected entry. The change
 * listener is registered on the screen's shared preferences in onCreate and removed in onDestroy,
 * so the summary only updates while the fragment exists.
 */
package com.rentavan.android.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.rentavan.android.R;

/**
 * Fragment to define the preference for the Map.
 *
 */
public final class MapPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final static String TAG = "MapPreferenceFragment";

	private ListPreference mapList;
	private SharedPreferences preferences;
	private CheckBoxPreference cbScreen;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Load the map preferences from an XML resource */
		addPreferencesFromResource(R.xml.map_pref);

		// The summary is set once here from the stored value, because the listener only reacts to
		// later changes.
		mapList = (ListPreference) findPreference(Preferences.PREF_MAP_TYPE);
		/* Set the summary once */
		mapList.setSummary(mapList.getEntry());

		cbScreen = (CheckBoxPreference) findPreference(Preferences.PREF_KEEP_SCREEN_ON);

		preferences = getPreferenceScreen().getSharedPreferences();

		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {

		preferences.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the map type key updates the summary, and getEntry yields null when the stored
		// value matches no entry.
		if (key.equals(Preferences.PREF_MAP_TYPE)) {

			// Set the summary every time changed
			mapList.setSummary(mapList.getEntry());

			Log.i(TAG, "Set new Mapprovider: " + key);
		}
	}
}
