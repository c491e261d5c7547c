/*
 * Registers a new account from the username, password, e-mail and track type entered on screen,
 * then signs the user in once the server accepts it. registerUser passes the fields to a
 * RentaVanUserRegisterService on the serial executor, and its reply arrives in
 * onTaskComplete(String), which calls login when the reply is the success text. login stores a
 * hash of the credentials in the private authentication preferences and asks the application's
 * remote service to validate it; the answer arrives in onTaskComplete(AuthenticatedUser). On
 * success the username, masked password and preferred track type are saved, the user becomes the
 * application user, and the activity finishes with RESULT_OK.
 */
package com.rentavan.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.preference.LoginHashCodeGenerator;
import com.rentavan.android.register.RentaVanUserRegisterService;

public class CreateAccountActivity extends AppCompatActivity implements RentaVanUserRegisterService.AsyncRegistrationCompleteListener,
        AdapterView.OnItemSelectedListener, AsyncTaskCompleteListener<AuthenticatedUser> {


    /**
     * Spinner positions: position 0 is the hint row that initializeTrackTypes puts first, and the
     * others follow its three track entries.
     */
    private static final int CHOOSER_FIRST_TYPE_POSITION = 1;
    private static final int CHOOSER_SECOND_TYPE_POSITION = 2;
    private static final int CHOOSER_THIRD_TYPE_POSITION = 3;
    private static final int CHOOSER_INITIAL_POSITION = 0;
    private static final int TRACK_TYPE_CHOOSER_LENGTH = 4;
    /**
     * Reply text from the registration service that counts as success; any other reply is shown to
     * the user unchanged.
     */
    private static final String REGISTRATION_SUCCESS = "success";
    private final static String TAG = CreateAccountActivity.class.getSimpleName();
    /**
     * Text size given to the hint row in onItemSelected.
     */
    private static final float TRACK_TYPE_CHOOSER_HINT_TEXT_SIZE = 18;
    private EditText emailAddressTxt;
    private EditText passwordTxt;
    private EditText usernameTxt;
    /**
     * Null until the spinner reports a selection; registerUser then falls back to BIKING.
     */
    private TrackType selectedTrackType;
    /**
     * Set only by login, so it stays null until a registration has succeeded; onTaskError relies
     * on that to pick its message.
     */
    private String hashValue;
    private SharedPreferences.Editor loginPreferencesEditor;
    private View progressDialog;
    private Spinner trackTypeChooser;
    private CheckBox privacyPolicy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        progressDialog = findViewById(R.id.progress_dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are looked up here rather than in onCreate, so the fields used by registerUser
        // and the callbacks stay null until the first onResume.
        initializeTrackTypes();
        initializeRegisterEntries();
    }

    /**
     * The possible parameter are:
     * <p>
     * (a) the username (String)
     * (b) the password (String)
     * (c) the track type (String)
     * (d) the e-mail address (String)
     *
     * @param view
     */
    public void registerUser(View view) {

        // Without the checkbox ticked no request is sent and the form is left as it is.
        if (!privacyPolicy.isChecked()) {
            showToast("Agree private policy");
            return;
        }


        try {
            // Values are trimmed, so "  vanuser " registers as "vanuser"; generateHashValue trims
            // the same way, so the later login hash matches what was registered.
            String newUsername = usernameTxt.getText().toString().trim();
            String newPassword = passwordTxt.getText().toString().trim();
            String newTrackType = (selectedTrackType == null ? TrackType.BIKING : selectedTrackType).getTrackType();
            String newEmailAddress = emailAddressTxt.getText().toString().trim();

            RentaVanUserRegisterService registerService = new RentaVanUserRegisterService(this, newUsername, newPassword, newTrackType, newEmailAddress);
            // The serial executor runs queued registrations one after another. The progress view
            // is not shown at this point; it appears only when login starts.
            registerService.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, RentaVanRemoteService.getCreateNewAccount());
        } catch (Throwable err) {
            Log.e(TAG, err.getMessage());
            showToast("UI error: " + err.getMessage());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Use the default track type!
        if (position == CHOOSER_INITIAL_POSITION && trackTypeChooser.getChildAt(CHOOSER_INITIAL_POSITION) != null) {
            ((TextView) trackTypeChooser.getChildAt(CHOOSER_INITIAL_POSITION)).setTextColor(usernameTxt.getHintTextColors());
            ((TextView) trackTypeChooser.getChildAt(CHOOSER_INITIAL_POSITION)).setTextSize(TRACK_TYPE_CHOOSER_HINT_TEXT_SIZE);
            setDefaultTrackType();
        } else {
            // For rows 1 to 3 the displayed, localized label is mapped back to a TrackType.
            String newTrackType = (String) adapterView.getItemAtPosition(position);
            selectedTrackType = TrackType.getForSourceString(newTrackType, getApplicationContext());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        setDefaultTrackType();
    }

    /**
     * Open the webbrowser an the legal page showed up
     *
     * @param view The webpage button
     */
    public void readTermsOfUseInWeb(View view) {
        // Opens the legal page in whatever app handles ACTION_VIEW for that address.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.tracks.example/page.do?page=legals"));
        startActivity(i);
    }

    @Override
    public void onTaskComplete(AuthenticatedUser authenticatedUser) {
        // Hides the progress view that login showed.
        progressDialog.setVisibility(View.INVISIBLE);

        // An unauthenticated reply leaves the form filled so the user can try again.
        if (!authenticatedUser.isAuthenticated()) {
            showToast(getString(R.string.login_failed));
            return;
        }

        showToast(getString(R.string.login_successeful));
        // Runs before finish because it still reads the username and password fields.
        saveLoginEntries(authenticatedUser);
        // Close the login activity when it was opened from the menu!
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onTaskComplete(String message) {
        // Only the exact success text triggers the login; the toast then shows the localized
        // registration message instead of the raw reply.
        if (message.equals(REGISTRATION_SUCCESS)) {
            message = getString(R.string.registration_success);
            login();
        }
        showToast(message);
    }

    @Override
    public void onTaskError(RentaVanErrorResponse rentavanErrorResponse) {
        // The login after a successful registration reports its errors here too; it has set the hash.
        showToast(getString(hashValue == null ? R.string.regestration_failed_msg : R.string.login_failed));
        // Covers both a failed registration and a failed validation after login.
        progressDialog.setVisibility(View.INVISIBLE);
    }

    //+++++++++++++++++++++++++++++++++++++
    //++++++++++  Private Methods  +++++++++++
    //+++++++++++++++++++++++++++++++++++++

    private void initializeTrackTypes() {
        // 1.choose UI element for the track spinner
        trackTypeChooser = findViewById(R.id.track_type_chooser);
        // 2. get array of strings not the Enum values
        String[] entries = {getString(R.string.please_enter_track_type),
                getString(TrackType.JOGGING.getStringResource()),
                getString(TrackType.BIKING.getStringResource()),
                getString(TrackType.TREKKING.getStringResource())};
        // 3. make a simple ArrayAdapter
        ArrayAdapter<String> streamedPreferredTypesAdapter = new ArrayAdapter<>(this, R.layout.streamed_preferred_tracktype_spinner_item);
        // The hint string is entry 0, so positions 1, 2 and 3 hold jogging, biking and trekking.
        streamedPreferredTypesAdapter.addAll(entries);
        // 4. set the ArrayAdapter onto the spinner!
        trackTypeChooser.setAdapter(streamedPreferredTypesAdapter);
        // 5. Set the onSelect listener
        trackTypeChooser.setOnItemSelectedListener(this);
    }


    private void initializeRegisterEntries() {
        usernameTxt = findViewById(R.id.username_txt);
        passwordTxt = findViewById(R.id.password_txt);
        emailAddressTxt = findViewById(R.id.email_txt);
        privacyPolicy = findViewById(R.id.acceptLegals_checkbox);
    }

    private void showToast(String msg) {
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
    }

    protected int getMenuId() {
        return R.menu.global;
    }

    private void setDefaultTrackType() {
        // BIKING is the fallback for the hint row and for no selection, which matches the null
        // fallback in registerUser.
        selectedTrackType = TrackType.BIKING;
    }


    /**
     * Generate the hash code
     * Sync this Activity with the user by Username and Password
     */
    @SuppressLint("CommitPrefEdits")
    private void login() {
        progressDialog.setVisibility(View.VISIBLE);
        // The same private file that LoginAccountActivity writes and LogoutService clears.
        final SharedPreferences loginPreferences = getSharedPreferences("pref_authentication_file", Context.MODE_PRIVATE);
        this.loginPreferencesEditor = loginPreferences.edit();
        generateHashValue();
        // generateHashValue stored the hash with apply, which updates the in-memory preferences at
        // once, so this read already returns the new hash.
        this.hashValue = loginPreferences.getString("pref_hash_value", null);
        ((GPSiesdroidApplication) super.getApplication()).getRemoteService().validateAccount(hashValue, this);
    }


    private void generateHashValue() {
        String username = usernameTxt.getText().toString().trim();
        String password = passwordTxt.getText().toString().trim();

        // Uses the trimmed username and password that were just registered; unlike
        // LoginAccountActivity, no check for empty fields is made here.
        String newHashValue = LoginHashCodeGenerator.generateHashValue(username, password);
        this.loginPreferencesEditor.putString("pref_hash_value", newHashValue);
        this.loginPreferencesEditor.apply();
        Log.i(TAG, "Login has saved");
    }


    private void saveLoginEntries(AuthenticatedUser authenticatedUser) {
        // Only the masked password is stored in the preferences
        String maskedPassword = LoginAccountActivity.getMaskedPassword(passwordTxt.getText().toString().trim());
        // The field is cleared and shows the masked value as its hint, for example a 7-character
        // password appears as seven asterisks.
        passwordTxt.setText("");
        passwordTxt.setHint(maskedPassword);

        final SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor loginPreferencesEditor = userPreferences.edit();

        // The username comes from the form field, while the track type comes from the server's
        // reply.
        loginPreferencesEditor.putString("pref_login_username", usernameTxt.getText().toString().trim());
        loginPreferencesEditor.putString("pref_login_password", maskedPassword);
        loginPreferencesEditor.putString("preferred_track_type", authenticatedUser.getPreferredTrackType().getTrackType());
        loginPreferencesEditor.apply();

        // The hash from login is attached to the user before it becomes the application-wide user.
        authenticatedUser.setAuthenticatedHash(hashValue);
        ((GPSiesdroidApplication) super.getApplication()).setApplicationUser(authenticatedUser);
        Log.i(TAG, "Login entries were saved");
    }

}
