/*
 * Builds the app's settings as one scrolling screen below an added toolbar. onCreate first
 * inflates the toolbar. It then appends the general, map, tracking, statistics and version
 * preferences under their category headings, wires up the analytics checkbox, and finally pads the
 * list by the toolbar height. ALWAYS_SIMPLE_PREFS is true, so isNotSimplePreferences is always
 * false: headers are never loaded and multi-pane mode never applies. List summaries follow the
 * stored values through one shared static change listener.
 */
package com.rentavan.android.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.netcheck.MQTools;

import java.util.List;

/**
 * Settings for the app.
 *
 */
public class PrefActivity extends AppCompatPreferenceActivity {

	private final static String TAG = PrefActivity.class.getSimpleName();
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		// Every bound preference shares this listener; returning true lets the new value be stored
		// once the summary is updated.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// An index of -1 means the value is not among the entry values, and the summary is
				// then cleared to null. This happens, for example, to an unauthenticated user
				// whose stored map type is missing from the restricted list.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(
						index >= 0
								? listPreference.getEntries()[index]
								: null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Whether the simplified, single-pane settings UI is always shown.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	/**
	 * When this preference-activity gets started we have to load the preference from the file.<br>
	 * We also initialize our callback-listeners.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first because it returns the toolbar height, which the list padding below depends
		// on.
		final int actionBarHeight = setupActionBar();

		/* In the simplified UI, we use PreferenceScreen-headers in a single hierarchy */
		setupSimplePreferencesScreen();
		// Must follow the screen setup, because it looks up the analytics checkbox that the setup
		// adds.
		_initPrefs();

		/* Pad the list so that it starts below the toolbar. */
		final int paddingSides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		final int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		// Example: if the margin resolves to 32 px and the toolbar to 112 px, the first item
		// starts 144 px from the top.
		final int paddingTop = (int) getResources().getDimension(R.dimen.activity_vertical_margin) + actionBarHeight;
		// The toolbar is inflated into the content view and would otherwise cover the top of the
		// list.
		getListView().setPadding(paddingSides, paddingTop, paddingSides, paddingBottom);
	}

	/**
	 * Initialise the prefs.
	 */
	private void _initPrefs() {

		/* The analytics checkbox is not toggled by a change; clicks are handled separately. */
		final CheckBoxPreference cbPref = (CheckBoxPreference) getPreferenceScreen().findPreference(Preferences.PREF_NC_ANALYTICS);

		cbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the consent dialog; returning true marks the click as handled.
				_showMQ();
				return true;
			}
		});

		// Rejecting every change keeps a click from flipping the stored value, so only the consent
		// dialog writes it.
		cbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return false;
			}
		});
	}

	/**
	 * Handles a click on the analytics preference: the consent dialog stores the answer, which the checkbox then shows.
	 */
	private void _showMQ() {
		final CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(Preferences.PREF_NC_ANALYTICS);
		// The handler is created on the calling UI thread, so its callback may touch the checkbox.
		MQTools.showMQDialog(this, PreferenceManager.getDefaultSharedPreferences(this), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Re-reads the stored answer rather than the message contents, so the checkbox
				// matches whatever the dialog saved.
				cbPref.setChecked(Preferences.isAnalytics());
			}
		}, true);
	}

	private int setupActionBar() {

		// Adding the toolbar to android.R.id.content places it over the preference list rather
		// than above it.
		getLayoutInflater().inflate(R.layout.toolbar, (ViewGroup) findViewById(android.R.id.content));
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);

			/* Before the first layout the bar's height is 0; the toolbar's layout height is already set. */
			return toolbar.getLayoutParams().height;
		}

		// Without an action bar, no padding is reserved for it.
		return 0;
	}

	/**
	 * Shows the simplified settings UI if the device configuration if the
	 * device configuration dictates that a simplified, single-pane UI should be
	 * shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// Never returns here while ALWAYS_SIMPLE_PREFS is true.
		if (isNotSimplePreferences()) {
			return;
		}

		/* In the simplified UI, fragments are not used at all, and we instead use the older PreferenceActivity APIs */

		/* Add 'general' preferences. */
		addPreferencesFromResource(R.xml.pref_general);

		// First category is MAP

		PreferenceCategory mapSettings = new PreferenceCategory(this);
		mapSettings.setTitle(R.string.mapSettingsTitle);
		getPreferenceScreen().addPreference(mapSettings);

		// Each category is added before its XML, so the XML's items appear after that heading in
		// the single list.
		addPreferencesFromResource(R.xml.map_pref);

		// Display only default Mapprovider if not logged in!
		if (!((GPSiesdroidApplication) getApplication()).getApplicationUser().isAuthenticated()) {
			// Runs before the summary binding below, so that summary is looked up in the
			// restricted entries.
			final ListPreference mapList = (ListPreference) findPreference(Preferences.PREF_MAP_TYPE);

			// Entries and values are swapped together so their positions stay aligned for
			// findIndexOfValue.
			mapList.setEntries(R.array.mapTypeNameUnregistered);
			mapList.setEntryValues(R.array.mapTypeUnregistered);
		}

		PreferenceCategory tracking = new PreferenceCategory(this);
		tracking.setTitle(R.string.trackingTitle);
		getPreferenceScreen().addPreference(tracking);
		addPreferencesFromResource(R.xml.tracking_pref);

		// Statistics
		PreferenceCategory analytics = new PreferenceCategory(this);
		analytics.setTitle(R.string.statisticsTitle);
		getPreferenceScreen().addPreference(analytics);
		addPreferencesFromResource(R.xml.analytics_pref);

		// Information
		PreferenceCategory info = new PreferenceCategory(this);
		info.setTitle(R.string.info);
		getPreferenceScreen().addPreference(info);
		addPreferencesFromResource(R.xml.version_pref);

		// This loads the Versionname
		Preference versionName = getPreferenceManager().findPreference("version");
		try {
			// If the package cannot be found, the error is logged and the version row gets no
			// summary.
			versionName.setSummary(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception while parsing Version name", e);
		}

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
		// their values. When their values change, their summaries are
		// updated to reflect the new value, per the Android Design
		// guidelines.
		bindPreferenceSummaryToValue(findPreference("pref_map_type"));
		// Both literal keys match PREF_MAP_TYPE and PREF_TRACKING_DISPLAY; renaming only one side
		// would pass null here.
		bindPreferenceSummaryToValue(findPreference("pref_tracking_display"));
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		// The up button, shown with a close icon, simply finishes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Always false while the simplified screen is forced, even on extra-large screens.
		return isXLargeTablet(this) && isNotSimplePreferences();
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits of screenLayout and accepts an extra-large screen or anything
		// larger.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the multi-pane settings UI may be shown instead of
	 * the simplified one.
	 */
	private static boolean isNotSimplePreferences() {
		return !ALWAYS_SIMPLE_PREFS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		if (isNotSimplePreferences()) {
			// Never reached while ALWAYS_SIMPLE_PREFS is true; setupSimplePreferencesScreen builds
			// the single screen instead.
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager
						.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}
}
