/*
 * Covers what the start screen does depending on stored preferences. pref_first_start_version
 * decides whether the changelog dialog shows. already_started sends a returning user straight to
 * the main screen. The old username and password keys trigger a migration to the stored login
 * hash, which the server validates. The file also checks the application's login check, which runs
 * at every start. start() advances simulated time so work posted during creation happens before
 * assertions, and setUp runs settle first.
 */
package com.rentavan.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.rentavan.android.account.CreateAccountActivity;
import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.preference.LoginHashCodeGenerator;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.rentavan.android.AppTestSupport.settle;
import static com.rentavan.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        settle();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // 200 ms of simulated time lets work posted during setup, such as the changelog dialog or
        // a redirect, run before the test looks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /**
     * Returns null when nothing was started, so an assertEquals against a class fails with a
     * message instead of throwing; like the shadow call, it consumes the intent.
     */
    private Class<?> nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            return intent == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstStartShowsChangelogOnceThenAsksPermissionAndOffersThreeChoices() {
        StartActivity first = start();
        AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        // No permission request while the changelog is showing; it is asked for only after the
        // dialog is confirmed.
        assertNull(shadowOf(first).getLastRequestedPermission());
        changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Drops intents queued so far, so each nextStarted below reads exactly the start caused by
        // the button just clicked.
        shadowOf(first).clearNextStartedActivities();

        first.findViewById(R.id.account_activity_login_btn).performClick();
        // Login is started for a result with request code 0, which is how the result later reaches
        // the start screen.
        assertEquals(0, shadowOf(first).getNextStartedActivityForResult().requestCode);
        assertEquals(LoginAccountActivity.class, nextStarted(first));
        first.findViewById(R.id.new_account_btn).performClick();
        assertEquals(CreateAccountActivity.class, nextStarted(first));
        first.findViewById(R.id.without_login_btn).performClick();
        assertEquals(RentaVanMainDrawerActivity.class, nextStarted(first));
        // Continuing without login finishes the start screen, so back from the main screen does
        // not return to it.
        assertTrue(first.isFinishing());

        // same version again: no changelog; not yet in the main screen, so the choices stay
        ShadowDialog.reset();
        StartActivity second = start();
        assertNull(ShadowDialog.getLatestDialog());
        // already_started is still unset because the main screen was only requested as an intent
        // and never created, so the start screen stays.
        assertFalse(second.isFinishing());

        // a returning user goes straight to the main screen
        prefs.edit().putBoolean("already_started", true).commit();
        StartActivity third = start();
        assertEquals(RentaVanMainDrawerActivity.class, nextStarted(third));
        assertTrue(third.isFinishing());
    }

    @Test
    public void successfulLoginFromStartOpensTheMainScreen() {
        // Seeds pref_first_start_version directly instead of walking through the changelog first.
        prefs.edit().putInt("pref_first_start_version", 55).commit();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        activity.findViewById(R.id.account_activity_login_btn).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        // A cancelled login starts nothing; only RESULT_OK moves on to the main screen.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(RentaVanMainDrawerActivity.class, nextStarted(activity));
    }

    @Test
    public void oldStoredCredentialsAreMigratedToTheHashAndValidated() throws Exception {
        // the old version kept the md5 of the password; the hash built from it is the login hash
        String md5 = DigestUtils.md5Hex("anna-secret");
        assertEquals(LoginHashCodeGenerator.generateHashValue("anna", "anna-secret"),
                LoginHashCodeGenerator.generateHashValueCashedPassword("anna", md5));
        prefs.edit().putInt("pref_first_start_version", 55).putString("username", "anna")
                .putString("password", md5).commit();

        StartActivity activity = start();
        // Migration waits on a remote check; finishing is the sign that it succeeded.
        waitFor(() -> activity.isFinishing());
        assertEquals(RentaVanMainDrawerActivity.class, nextStarted(activity));
        assertEquals(app.getString(R.string.dialog_account_migration_successfully_message), ShadowToast.getTextOfLatestToast());
        // The old keys are removed and the new ones written. Only the first 8 characters of the
        // displayed password are checked, all asterisks.
        assertFalse(prefs.contains("username") || prefs.contains("password"));
        assertEquals("anna", prefs.getString("pref_login_username", null));
        assertEquals("********", prefs.getString("pref_login_password", null).substring(0, 8));
        assertEquals(LoginHashCodeGenerator.generateHashValue("anna", "anna-secret"),
                app.getSharedPreferences("pref_authentication_file", Context.MODE_PRIVATE).getString("pref_hash_value", null));
        GPSiesdroidApplication rv = GPSiesdroidApplication.ref();
        assertTrue(rv.getApplicationUser().isAuthenticated());
        assertEquals("anna", rv.getApplicationUser().getUserName());
    }

    @Test
    public void migrationOfCredentialsTheServerRejectsStaysOnTheStartScreen() throws Exception {
        prefs.edit().putInt("pref_first_start_version", 55).putString("username", "anna")
                .putString("password", DigestUtils.md5Hex("wrong")).commit();

        StartActivity activity = start();
        String failed = app.getString(R.string.dialog_account_migration_failed_message);
        // A rejection shows only as a toast, so the test waits for that text.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(GPSiesdroidApplication.ref().getApplicationUser().isAuthenticated());
        // The old username key is dropped even when the server rejects the migration.
        assertFalse(prefs.contains("username"));
    }

    /** The login check at every start keeps a valid stored login and drops a rejected one. */
    @Test
    public void storedLoginIsCheckedAtStart() throws Exception {
        GPSiesdroidApplication rv = GPSiesdroidApplication.ref();
        SharedPreferences auth = app.getSharedPreferences("pref_authentication_file", Context.MODE_PRIVATE);
        auth.edit().putString("pref_hash_value", LoginHashCodeGenerator.generateHashValue("dieter", "dieter-secret")).commit();
        prefs.edit().putString("pref_login_username", "dieter").commit();
        // Calling onCreate again reruns the application's start-up login check against the values
        // just stored.
        rv.onCreate();
        // The user counts as authenticated at once from the stored hash. The preferred track type
        // appears only after the server answered, so waiting for it waits for the check.
        assertTrue(rv.getApplicationUser().isAuthenticated());
        waitFor(() -> prefs.contains("preferred_track_type"));
        assertEquals("dieter", rv.getApplicationUser().getUserName());
        assertTrue(rv.getApplicationUser().isAuthenticated());
        assertTrue(rv.isNetCheckAllowed());

        // A hash built from another password, which the server rejects; the check then clears the
        // hash, the username and the preferred type.
        auth.edit().putString("pref_hash_value", LoginHashCodeGenerator.generateHashValue("dieter", "old")).commit();
        rv.onCreate();
        waitFor(() -> !prefs.contains("pref_login_username"));
        assertFalse(rv.getApplicationUser().isAuthenticated());
        assertFalse(auth.contains("pref_hash_value"));
        assertFalse(prefs.contains("preferred_track_type"));
        RentaVanMainDrawerActivity main = Robolectric.buildActivity(RentaVanMainDrawerActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        // Without a login the drawer header is hidden.
        assertEquals(View.GONE, nav.getHeaderView(0).getVisibility());
    }
}
