/*
 * Logs the user out on the IntentService worker thread and then tells the caller. onHandleIntent
 * clears the private authentication file, removes the saved username and preferred track type from
 * the default preferences, and marks the application user as not authenticated. It then deletes
 * every bookmark and every track flagged as uploaded through TrackProvider. Only after that does
 * it send an empty message to the Messenger that AccountActivity put in the intent; that
 * activity's handler hides its progress view and finishes.
 */
package com.rentavan.android.account;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.database.TrackProvider;

public class LogoutService extends IntentService {

    private static final String TAG = LogoutService.class.getSimpleName();


    public LogoutService() {
        // Name given to the worker thread.
        super("LogoutHelper");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null when the intent lacks the extra; the cleanup still runs and only the notification
        // is skipped.
        final Messenger callBackMessenger = intent.getParcelableExtra(AccountActivity.MESSENGER);

        removeLoginPreferences();
        Log.i(TAG, "Removed login preferences");

        removeCompilationFromDatabase();
        Log.i(TAG, "Removed bookmarks and recorded tracks from database");
        Log.i(TAG, "User is logged out!");

        // Notify the caller about the logout
        if (callBackMessenger != null) {
            try {
                // The message carries no data; its arrival alone tells the caller that cleanup is
                // done.
                callBackMessenger.send(Message.obtain());
            } catch (RemoteException re) {
                Log.e(TAG, re.getLocalizedMessage());
            }
        }
    }

    /**
     * Removed login preferences and change authentication status of user globally
     *
     */
    @SuppressLint("CommitPrefEdits")
    private void removeLoginPreferences() {

        final GPSiesdroidApplication rentavanApplication = (GPSiesdroidApplication)getApplication();

        SharedPreferences loginPreferences = getSharedPreferences("pref_authentication_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefloginEditor = loginPreferences.edit();
        prefloginEditor.clear();
        // commit writes synchronously on this worker thread, so the file is cleared before the
        // caller is notified.
        prefloginEditor.commit();

        SharedPreferences userPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor loginPreferencesEditor = userPrefrences.edit();
        loginPreferencesEditor.remove("pref_login_username");
        loginPreferencesEditor.remove("preferred_track_type");
        loginPreferencesEditor.commit();

        // Changes the shared application user in place, so other screens see it as logged out.
        rentavanApplication.getApplicationUser().setUserName(null);
        rentavanApplication.getApplicationUser().setAuthenticated(false);
    }

    private void removeCompilationFromDatabase() {
        // remove all bookmarks from db
        this.getContentResolver().delete(TrackProvider.BOOKMARKS_URI, null, null);

        // Only tracks whose uploaded column equals "true" are deleted; all other tracks are kept.
        final String[] selectionArgs = {"true"};
        // remove all uploaded tracks from db
        this.getContentResolver().delete(TrackProvider.TRACK_URI, "uploaded=?", selectionArgs);
    }
}
