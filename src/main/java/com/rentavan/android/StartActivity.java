/*
 * Startup screen: after each resume it waits briefly, checks Google Play services, then shows a
 * changelog when the stored start version differs from 55 (followed by the disclaimer check) or
 * goes straight to first-start handling. First-start handling runs at most once per activity
 * instance, requests fine location permission, and either opens the main drawer activity or
 * migrates a stored username and password into a hash-based login. Migration writes the new
 * preferences first and then validates the hash remotely, with this activity receiving the result
 * through onTaskComplete or onTaskError. Layout buttons call loginAndGo to reach login, account
 * creation or the main screen.
 */
package com.rentavan.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rentavan.android.account.CreateAccountActivity;
import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.preference.LoginHashCodeGenerator;

import java.util.Arrays;

/**
 * This is the first entry point of RentaVan application. A check for updates and a decision,
 * for directly login of the user will be done.
 */
public class StartActivity extends AppCompatActivity implements AsyncTaskCompleteListener<AuthenticatedUser> {

   private static final String TAG = "StartActivity";
   protected static final String USERNAME = "username";
   protected static final String PASSWORD = "password";
   /**
    * Default and threshold for the stored disclaimer value: a missing key reads as 37, which
    * passes the check in _showDisclaimer, while a stored value below 37 skips first-start
    * handling.
    */
   private static final int SHOW_DISCL_VERS = 37;
   private static final String PKEY_SHOW_DISCL = "PKEY_SHOW_DISCLAIMER";
   private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 100;

   private GPSiesdroidApplication _mApp;
   /**
    * Kept from migrateRentavanAccount so onTaskComplete can put the computed hash on the validated
    * user.
    */
   private String _mAuthHash;

   /** check if there is already a handling of the first start code */
   private boolean _mFlgFirstStart;

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      _mApp = (GPSiesdroidApplication) getApplication();
      setContentView(R.layout.activity_start);
   }

   @Override
   protected void onResume() {

      super.onResume();
      // Posted with a 100 ms delay on the main looper and re-posted on every resume, so the
      // version check and first-start handling run again each time the activity returns to the
      // foreground.
      Runnable runnable = new Runnable() {
         @Override
         public void run() {

            if (!googleServiceAvailable()) {
               return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);

            int lastVersionCode = prefs.getInt("pref_first_start_version", 0);
            // The new value is written before the comparison, so the changelog appears only once
            // per change. Example: on a fresh install 0 is read and 55 is stored, so the changelog
            // shows; the next resume reads 55 and goes directly to handleFirstAppStart.
            prefs.edit().putInt("pref_first_start_version", 55).apply();
            if (lastVersionCode != 55) {
               // version changed - show what's new
               _showChangelog(prefs);
            } else {
               handleFirstAppStart(prefs);
            }
         }
      };
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(runnable, 100L);
   }

   /**
    * Shows the changelog dialog, afterwards the disclaimer handling.
    *
    * @param prefs the shared preferences to use
    */
   private void _showChangelog(final SharedPreferences prefs) {

      final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

            // Only the positive button continues to the disclaimer; if the dialog is cancelled
            // another way, nothing proceeds until the next resume, which then takes the else
            // branch.
            _showDisclaimer(prefs);
         }
      };
      try {
         final WebView view = new WebView(this);
         view.loadData(getString(R.string.dlg_Changelog_text), "text/html", "utf-8");
         final AlertDialog alertDialog =
               new AlertDialog.Builder(this).
                     setPositiveButton(R.string.tracking_dlg_btn_ctn, okListener).
                     setTitle(R.string.dlg_Changelog_title).
                     setView(view).
                     create();
         alertDialog.show();
      } catch (Throwable t) {
         // Any failure while building the WebView or the dialog skips the changelog, so startup
         // still reaches the disclaimer step.
         _showDisclaimer(prefs);
      }
   }

   private void _showDisclaimer(SharedPreferences prefs) {

      // With a missing key this reads 37, which is not below 37, so handleFirstAppStart runs. A
      // stored 55 passes as well; only a value below 37, or disallowed analytics, stores 55 and
      // returns early.
      int versionCurrent = prefs.getInt(PKEY_SHOW_DISCL, SHOW_DISCL_VERS);
      boolean analyticsAllowed = _mApp.isAnalyticsAllowed();
      if (!analyticsAllowed || versionCurrent < SHOW_DISCL_VERS) {
         prefs.edit().putInt(PKEY_SHOW_DISCL, 55).apply();
         return;
      }
      handleFirstAppStart(prefs);

   }

   /**
    * Handles the First App Start, taking user input
    * or start activity depending on cached data!
    *
    * @param prefs theshared preferences to use
    */
   private void handleFirstAppStart( SharedPreferences prefs ) {

      if( _mFlgFirstStart ) {
         return;
      }
      _mFlgFirstStart = true;

      // The permission request is made before either branch, so it happens whether or not the user
      // is sent straight to the main screen; the outcome is only logged in
      // onRequestPermissionsResult.
      _requestPermissions();

      if( prefs.getBoolean("already_started", false)) {
         // Finishing right after starting the main activity removes this screen from the back
         // stack.
         startRentaVanMainActivity();
         finish();
         return;
      }
      final String userName = prefs.getString(
            USERNAME, null );
      final String password = prefs.getString(
            PASSWORD, null );

      // Both legacy values must be non-empty; otherwise nothing further happens and the screen
      // stays on its login buttons.
      if( !TextUtils.isEmpty( userName ) && !TextUtils.isEmpty( password ) ) {
         migrateRentavanAccount( userName, password, prefs);
      }
   }

   private void _requestPermissions() {

      int checkPermissionStatus = ActivityCompat.
                                    checkSelfPermission(this,
                                                        Manifest.permission.ACCESS_FINE_LOCATION);
      if (checkPermissionStatus == PackageManager.PERMISSION_GRANTED) {
         // Nothing to do
         return;
      }
      // onRequestPermissionsResult does not check request code 5555.
      ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        5555);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {

      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      Log.i(TAG, "Permission Grant Results:" + Arrays.toString(grantResults));
   }

   private void migrateRentavanAccount(String userName, String password, SharedPreferences prefs) {

      // The hash is derived from the legacy credentials. The preferences below are written before
      // remote validation, and neither callback undoes them, so they remain even if validation
      // fails.
      _mAuthHash = LoginHashCodeGenerator.generateHashValueCashedPassword(userName, password);
      AuthenticatedUser authenticatedUser = new AuthenticatedUser();
      authenticatedUser.setUserName(userName);
      authenticatedUser.setAuthenticatedHash(_mAuthHash);
      //the new shared preferences to save once verification is through
      final SharedPreferences.Editor prefsEdit = prefs.edit();
      // The same file and key that the application reads at startup to get the stored hash.
      final SharedPreferences.Editor authPrefEdit = getSharedPreferences("pref_authentication_file", MODE_PRIVATE).edit();
      prefsEdit.putString("pref_login_username", userName);
      prefsEdit.putString("pref_login_password", LoginAccountActivity.getMaskedPassword(password));
      authPrefEdit.putString("pref_hash_value", _mAuthHash);
      //the obsolete username and password preferences
      prefsEdit.remove(USERNAME);
      prefsEdit.remove(PASSWORD);
      //apply now
      prefsEdit.apply();
      authPrefEdit.apply();
      _mApp.setApplicationUser(authenticatedUser);
      // This activity is the listener, so the asynchronous result arrives in onTaskComplete or
      // onTaskError.
      validateUser(authenticatedUser);
   }

   /**
    * Calling asynch validation against the remote server
    */
   private void validateUser(AuthenticatedUser authenticatedUser) {

      RentaVanRemoteService remoteService = _mApp.getRemoteService();
      Log.v(TAG, "validate user with username: " + authenticatedUser.getUserName());
      remoteService.validateAccount(authenticatedUser.getAuthenticatedHash(), this);
   }

   private void startRentaVanMainActivity() {

      Intent intent = new Intent(this, RentaVanMainDrawerActivity.class);
      startActivity(intent);
   }

   private boolean googleServiceAvailable() {

      GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
      int checkResult = googleApiAvailability.isGooglePlayServicesAvailable(this);

      switch (checkResult) {
         case ConnectionResult.SUCCESS:
            break;
         default:
            // Update-required and disabled states show Google's resolution dialog. Every other
            // failure shows a dialog whose OK button ends the process.
            if (checkResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                    checkResult == ConnectionResult.SERVICE_DISABLED) {
               // Prompt user to update or enable Google Play services.
               Dialog errorDialog = googleApiAvailability.getErrorDialog(this,
                       checkResult,
                       PLAY_SERVICES_RESOLUTION_REQUEST);
               errorDialog.show();
            } else {
               // Inform user that this device is not supported.
               final String message = getString(R.string.dialog_google_play_service_msg);
               new AlertDialog.Builder(this).
                               setMessage(message).
                               setCancelable(true).
                               setPositiveButton( getString(R.string.dialog_ok_btn),
                                                  new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                       finishActivity(0);
                                       // Exits the whole process, not only this activity.
                                       System.exit(0);
                                    }
                                 }).
                               create().
                               show();
            }
            break;
      }
      // Any result other than SUCCESS makes the caller return early, so no further startup step
      // runs until the next resume.
      return checkResult == ConnectionResult.SUCCESS;
   }

   /**
    * Taking button call end starting next Activity.
    *
    * @param view the calling button.
    */
   public void loginAndGo(View view) {

      int viewId = view.getId();
      switch (viewId) {
         // Request code 0 is the one onActivityResult checks to open the main screen after a
         // successful login.
         case R.id.account_activity_login_btn:
            Intent intent = new Intent(this, LoginAccountActivity.class);
            intent.setAction("login");
            startActivityForResult(intent, 0);
            break;
         case R.id.new_account_btn:
            sendIntent(CreateAccountActivity.class);
            break;
         case R.id.without_login_btn:
            // Finishing removes this screen from the back stack for the "continue without login"
            // path.
            sendIntent(RentaVanMainDrawerActivity.class);
            finish();
            break;
         default:
            break;
      }
   }

   private void sendIntent(Class<? extends Activity> classToStartActivity) {

      Intent intent = new Intent(this, classToStartActivity);
      startActivity(intent);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // This activity is not finished here, so back from the main screen returns to it.
      if( requestCode == 0 && resultCode == Activity.RESULT_OK) {
         sendIntent(RentaVanMainDrawerActivity.class);
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onTaskComplete(AuthenticatedUser result) {

      if (result.isAuthenticated()) {
         // migration rentavan account was successfully
         result.setAuthenticatedHash(_mAuthHash);
         Log.v(TAG, "Account migration with username: " + result.getUserName() + " was successfully!");
         Toast.makeText(
            getBaseContext(), getString(R.string.dialog_account_migration_successfully_message), Toast.LENGTH_LONG)
            .show();
         startRentaVanMainActivity();
         finish();
      } else {
         result.setAuthenticated(false);
         Log.v(TAG, "Account migration Failed!");
         Toast.makeText(this, getString(R.string.dialog_account_migration_failed_message), Toast.LENGTH_LONG).show();
      }
      // Runs in both branches, so a failed validation replaces the user set during migration with
      // an unauthenticated one.
      _mApp.setApplicationUser(result);
   }

   @Override
   public void onTaskError(RentaVanErrorResponse<AuthenticatedUser> result) {

      // Only a toast is shown; the application keeps the user set during migration, and the
      // migrated preferences stay stored.
      Toast.makeText(this, getString(R.string.dialog_account_migration_failed_message), Toast.LENGTH_LONG).show();
   }
}
