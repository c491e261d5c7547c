/*
 * Signs a user in with a username and password and prefills the form from the default preferences.
 * logIn opens an editor on the private authentication file, generateHashValue turns the trimmed
 * credentials into a hash stored there, and the application's remote service validates it,
 * answering through onTaskComplete or onTaskError. On success saveLoginEntries writes the
 * username, masked password and preferred track type to the default preferences, sets the hash on
 * the user and installs it as the application user, then the activity finishes with RESULT_OK. The
 * keyboard's send action on the password field also starts the login.
 */
package com.rentavan.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.rentavan.android.RentaVanBaseActivity;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.preference.LoginHashCodeGenerator;

import java.util.Arrays;

public class LoginAccountActivity extends RentaVanBaseActivity implements AsyncTaskCompleteListener<AuthenticatedUser>,
        TextView.OnEditorActionListener {

    /**
     * onPause treats any intent action as a launch for a result that ends when the screen is left.
     */
    public static final String ACTION_LOGIN = "login";
    private static final String TAG = LoginAccountActivity.class.getSimpleName();
    private EditText userNameTxt;
    private EditText passwordTxt;
    /**
     * Editor on the authentication file, assigned in logIn; generateHashValue writes through it,
     * so that method depends on logIn having run first.
     */
    private SharedPreferences.Editor loginPreferencesEditor;
    /**
     * Hash of the current credentials, or null when a field was empty.
     */
    private String _mHashVal;
    private SharedPreferences userPreferences;
    private View progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_login);

        // Assigned before initializeLoginEntries, which reads the stored username and masked
        // password from it.
        this.userPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        initializeLoginEntries();

        progressDialog = findViewById(R.id.progress_dialog);

        _setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the soft keyboard to be visible each time the screen resumes.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onPause() {
        // When the activity was started with any intent action, leaving the screen ends it with
        // RESULT_CANCELED.
        if (getIntent().getAction() != null) {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onPause();
    }

    /**
     * Set the valid login entries
     */
    @SuppressLint("CommitPrefEdits")
    public void logIn(View view) {
        // Show progress dialog
        progressDialog.setVisibility(View.VISIBLE);

        final SharedPreferences loginPreferences = getSharedPreferences("pref_authentication_file", Context.MODE_PRIVATE);
        this.loginPreferencesEditor = loginPreferences.edit();

        // generate the hash value from username and password
        _mHashVal = generateHashValue();
        // A null hash means a field was empty; generateHashValue has already shown a toast, so
        // only the progress view is hidden and no request is sent.
        if (_mHashVal != null) {
            getRentavanApplication().getRemoteService().validateAccount(_mHashVal,this);
        } else {
            progressDialog.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTaskComplete(AuthenticatedUser authenticatedUser) {
        progressDialog.setVisibility(View.INVISIBLE);

        // A rejected login keeps the entered values so the user can correct them.
        if (!authenticatedUser.isAuthenticated()) {
            showToast(getString(R.string.login_failed));
            return;
        }

        showToast(getString(R.string.login_successeful));
        saveLoginEntries(authenticatedUser);
        // Close the login activity when it was opened from the menu!
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public void onTaskError(RentaVanErrorResponse<AuthenticatedUser> rentavanErrorResponse) {
        progressDialog.setVisibility(View.INVISIBLE);
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // Passing null is enough, because logIn does not use its view argument.
            logIn(null);
        }
        // Returning false leaves the action unconsumed, so its default handling still runs.
        return false;

    }

    private void _setupToolbar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle(R.string.nav_header_user_name);
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    // +++++++++++++++++++++++++++++++++++++
    // ++++++ Account Relative Methods +++++
    // +++++++++++++++++++++++++++++++++++++

    private void initializeLoginEntries() {

        // The stored password is only the masked string, so it is shown as a hint and never placed
        // in the field; the real password must be typed again.
        final String username = userPreferences.getString("pref_login_username", null);
        final String password = userPreferences.getString("pref_login_password", null);
        userNameTxt = findViewById(R.id.username_txt);
        if (username != null && username.length() > 0) {
            userNameTxt.setText(username);
        }
        passwordTxt = findViewById(R.id.password_txt);
        if (password != null && password.length() > 0) {
            passwordTxt.setHint(password);
        }
        userNameTxt.setSelectAllOnFocus(true);
        passwordTxt.setOnEditorActionListener(this);
    }

    private void saveLoginEntries(AuthenticatedUser authenticatedUser) {

        // Computed while the field still holds the typed password, because the field is cleared
        // further down.
        final String maskedPassword = getMaskedPassword(passwordTxt.getText().toString().trim());

        final SharedPreferences.Editor loginPreferencesEditor = userPreferences.edit();

        // Stores the username returned by the server, not the typed one.
        loginPreferencesEditor.putString("pref_login_username", authenticatedUser.getUserName());
        loginPreferencesEditor.putString("pref_login_password", maskedPassword);
        loginPreferencesEditor.putString("preferred_track_type", authenticatedUser.getPreferredTrackType().getTrackType());
        loginPreferencesEditor.apply();

        userNameTxt.setText(authenticatedUser.getUserName());

        // Overwrite the entries of login UI components
        this._mHashVal = generateHashValue();
        // set the masked entry!
        passwordTxt.setText("");
        passwordTxt.setHint(maskedPassword);

        // Save the hash for futures authentications required!
        authenticatedUser.setAuthenticatedHash(_mHashVal);
        getRentavanApplication().setApplicationUser(authenticatedUser);
        Log.i(TAG, "Login entries were saved");
    }


    @NonNull
    public static String getMaskedPassword(@NonNull String plainPassword) {
        // Keeps only the length: "secret" becomes "******", and an empty password gives an empty
        // string.
        final char[] chars = new char[plainPassword.length()];
        Arrays.fill(chars, '*');
        return new String(chars);
    }

    @Nullable
    private String generateHashValue() {
        final String username = userNameTxt.getText().toString().trim();
        final String password = passwordTxt.getText().toString().trim();

        // generate the hash value from username and password
        String mHashVal = null;
        // Both trimmed values must be non-empty; otherwise nothing is stored and null is returned.
        if (!username.isEmpty() && !password.isEmpty()) {
            mHashVal = LoginHashCodeGenerator.generateHashValue(username, password);
            this.loginPreferencesEditor.putString("pref_hash_value", mHashVal);
            this.loginPreferencesEditor.apply();
            Log.i(TAG, "Login has saved");
        } else {
            showEmptyLoginEntryToast();
        }
        return mHashVal;
    }

    private void showEmptyLoginEntryToast() {
        // Chooses one toast: both fields empty comes first, then a missing password, then a
        // missing username.
        if (TextUtils.isEmpty(passwordTxt.getText()) && TextUtils.isEmpty(userNameTxt.getText())) {
            showToast(getString(R.string.please_enter_username_password));
        } else if (TextUtils.isEmpty(passwordTxt.getText())) {
            showToast(getString(R.string.enter_password));
        } else if (TextUtils.isEmpty(userNameTxt.getText())) {
            showToast(getString(R.string.enter_username));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
    }
}
