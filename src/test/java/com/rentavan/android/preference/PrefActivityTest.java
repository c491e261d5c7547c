/*
 * Builds PrefActivity with Robolectric and checks its preferences and the analytics consent flow.
 * The first test compares a guest with an authenticated user, whose map type values differ. The
 * second clicks the consent checkbox through the list view and answers the dialog, then checks
 * that the checkbox, the stored preference and de.garrotec.c.a_2.a().isActive() agree. It then
 * clears the private _sPrepared flag and runs the application's onCreate again to act as a fresh
 * start.
 */
package com.rentavan.android.preference;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import de.garrotec.NCmqHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    /**
     * Set in setUp after settle, so both tests work on the application once it has started.
     */
    private GPSiesdroidApplication app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.settle();
        app = GPSiesdroidApplication.ref();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void preferencesShowEachSectionTheVersionAndGuestsOnlyTheDefaultMaps() {
        PrefActivity guest = Robolectric.buildActivity(PrefActivity.class).setup().get();
        for (String key : new String[] {"pref_locale", "pref_map_type", "pref_map_overlay", "pref_keep_screen_on",
                "pref_tracking_display", "pref_nc_analytics", "version"}) {
            assertNotNull(key, guest.findPreference(key));
        }
        assertEquals("3.4.4", guest.findPreference("version").getSummary().toString());
        assertEquals(app.getString(R.string.trackingDisplayDefault),
                ((ListPreference) guest.findPreference("pref_tracking_display")).getValue());
        // A guest gets the mapTypeUnregistered values, and the authenticated user below gets
        // mapType, so the values depend on the user state at the moment the screen is built.
        assertArrayEquals(app.getResources().getStringArray(R.array.mapTypeUnregistered),
                ((ListPreference) guest.findPreference("pref_map_type")).getEntryValues());
        assertTrue(guest.getListView().getAdapter().getCount() > 7);

        // Authentication is set on the shared application user, so the second screen is built for
        // a logged-in user; the flag stays set for the rest of this test.
        app.getApplicationUser().setAuthenticated(true);
        PrefActivity user = Robolectric.buildActivity(PrefActivity.class).setup().get();
        assertArrayEquals(app.getResources().getStringArray(R.array.mapType),
                ((ListPreference) user.findPreference("pref_map_type")).getEntryValues());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void analyticsConsentIsAskedStoredShownAndHandedToTheSdk() throws Exception {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        CheckBoxPreference analytics = (CheckBoxPreference) activity.findPreference("pref_nc_analytics");

        // The click opens a dialog and leaves the box unchecked until the dialog is answered; the
        // positive button then checks it, stores it and makes de.garrotec.c.a_2.a() active.
        clickPreference(activity, analytics);
        assertFalse(analytics.isChecked());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(analytics.isChecked());
        assertTrue(Preferences.isAnalytics());
        assertTrue(de.garrotec.c.a_2.a().isActive());

        clickPreference(activity, analytics);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(analytics.isChecked());
        // Reads the raw preference with true as its default, so false here proves that a false was
        // actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_nc_analytics", true));
        assertFalse(de.garrotec.c.a_2.a().isActive());

        // the next start hands the stored consent to the SDK, in a new process set up only after its prepare, and
        // takes a setting made right after that like the others
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_nc_analytics", true).commit();
        // Reflection clears the private static _sPrepared flag, so the next onCreate prepares
        // again as it would in a new process.
        Field prepared = de.garrotec.c.a_2.class.getDeclaredField("_sPrepared");
        prepared.setAccessible(true);
        prepared.set(null, false);
        app.onCreate();
        // Called right after onCreate; the 200 ms idle lets queued work run, so this setting is
        // applied together with the stored consent.
        NCmqHelper.cnfEnableLocForeGroundService(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(de.garrotec.c.a_2.a().isActive());
        assertTrue(de.garrotec.c.a_2.a().isLocForegroundService());
    }

    private static void answer(int button) {
        // Takes the latest dialog, which must be showing, clicks the given button, and idles for
        // 200 ms so that delayed main-thread work from the click runs before the asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @SuppressWarnings("deprecation")
    private static void clickPreference(PrefActivity activity, Preference preference) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        // Finds the list position by identity with the given Preference object, then clicks it as
        // a tap would and idles so the resulting dialog is shown.
        while (adapter.getItem(position) != preference) {
            position++;
        }
        list.performItemClick(null, position, adapter.getItemId(position));
        shadowOf(getMainLooper()).idle();
    }
}
