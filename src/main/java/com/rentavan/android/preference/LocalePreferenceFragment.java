/*
 * Shows the language choice as a list preference and keeps its summary in step with the stored
 * value. onCreate loads the screen, shows the current entry once and registers for preference
 * changes, and onDestroy unregisters. Each change of the locale key refreshes the summary and has
 * the application apply the new locale.
 */
package com.rentavan.android.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;

public class LocalePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "LocalePreferenceFragment";

	private ListPreference localeList;
	private SharedPreferences preferences;
	private GPSiesdroidApplication application;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the locale preferences from an XML resource
		addPreferencesFromResource(R.xml.locale_pref);

		localeList = (ListPreference) findPreference(Preferences.PREF_LOCALE);

		preferences = getPreferenceScreen().getSharedPreferences();

		// Set the summary once
		localeList.setSummary(localeList.getEntry());

		preferences.registerOnSharedPreferenceChangeListener(this);

		// Small helper
		application = (GPSiesdroidApplication) getActivity().getApplication();
	}

	@Override
	public void onDestroy() {

		preferences.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(Preferences.PREF_LOCALE)) {

			// Set the summary every time changed
			localeList.setSummary(localeList.getEntry());

			this.application.setLocaleFromPreference();

			// The log line records the key, not the locale that was chosen.
			Log.i(TAG, "Set new Locale: " + key);
		}
	}
}
