/*
 * End-to-end account flows against the stub server: field checks and login on the login screen,
 * registration reached from the drawer, and logout through LogoutService. Screens are chained by
 * taking the intent the previous activity started and building exactly that activity from it with
 * startNext, so each step runs with the extras the app put in. Remote answers are awaited with
 * waitFor and read back through toasts, preferences, the application user and the track provider.
 */
package com.rentavan.android.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.RentaVanMainDrawerActivity;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.preference.LoginHashCodeGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.rentavan.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    private GPSiesdroidApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.settle();
        app = GPSiesdroidApplication.ref();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Searches the whole view tree and clicks every TextView, buttons included, whose text equals
     * the label exactly. It does not stop at the first match or check visibility, so a label shown
     * twice gets two clicks.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Consumes the next started intent, checks its target class, and builds the activity from that
     * same intent.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void selectDrawer(RentaVanMainDrawerActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        // No looper idle follows; callers here only read the started intent, which is recorded at
        // once.
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logInChecksEmptyFieldsAndPasswordThenSavesTheLogin() throws Exception {
        Intent intent = new Intent(app, LoginAccountActivity.class).setAction(LoginAccountActivity.ACTION_LOGIN);
        LoginAccountActivity login = Robolectric.buildActivity(LoginAccountActivity.class, intent).setup().get();
        clickText(login.getWindow().getDecorView(), app.getString(R.string.lbl_login));
        // Empty fields are rejected locally with a toast before any server call; username alone
        // gives a different toast asking for the password.
        assertEquals(app.getString(R.string.please_enter_username_password), latestToast());
        type(login, R.id.username_txt, "bernd");
        clickText(login.getWindow().getDecorView(), app.getString(R.string.lbl_login));
        assertEquals(app.getString(R.string.enter_password), latestToast());

        type(login, R.id.password_txt, "wrong");
        ((TextView) login.findViewById(R.id.password_txt)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The wrong password is rejected by the server asynchronously; the screen stays open after
        // the failure toast.
        waitFor(() -> app.getString(R.string.login_failed).equals(latestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.password_txt, "bernd-secret");
        clickText(login.getWindow().getDecorView(), app.getString(R.string.lbl_login));
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("bernd", prefs.getString("pref_login_username", null));
        // The displayed password is masked with one asterisk per character: the 12-character
        // password gives 12 asterisks.
        assertEquals("************", prefs.getString("pref_login_password", null));
        assertNotNull(TrackType.get(prefs.getString("preferred_track_type", null)));
        String hash = LoginHashCodeGenerator.generateHashValue("bernd", "bernd-secret");
        assertEquals(hash, app.getSharedPreferences("pref_authentication_file", Context.MODE_PRIVATE).getString("pref_hash_value", null));
        // The same hash is kept in the authentication preferences file and on the in-memory
        // application user.
        assertEquals(hash, app.getApplicationUser().getAuthenticatedHash());
        assertTrue(app.getApplicationUser().isAuthenticated());
    }

    /**
     * A guest registers from the drawer, is logged in (the header shows the name), logs out, and is offered the
     * three choices again.
     */
    @Test
    public void newUserRegistersIsLoggedInAndLogsOut() throws Exception {
        ActivityController<RentaVanMainDrawerActivity> mainController =
                Robolectric.buildActivity(RentaVanMainDrawerActivity.class).setup();
        RentaVanMainDrawerActivity main = mainController.get();
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        // The header is hidden while the user is a guest.
        assertEquals(View.GONE, nav.getHeaderView(0).getVisibility());

        selectDrawer(main, R.id.nav_login);
        AccountActivity choices = startNext(main, AccountActivity.class);
        choices.findViewById(R.id.new_account_btn).performClick();
        // The choice screen finishes itself when moving on to account creation.
        assertTrue(choices.isFinishing());
        CreateAccountActivity create = startNext(choices, CreateAccountActivity.class);

        // nanoTime modulo 100000 gives a suffix from 0 to 99999, so repeated registrations use
        // differing names; collisions remain possible.
        String name = "AccountFlowTest-" + System.nanoTime() % 100000;
        type(create, R.id.username_txt, "anna");
        type(create, R.id.password_txt, "secret1");
        type(create, R.id.email_txt, name + "@mail.example");
        String register = app.getString(R.string.lbl_register);
        clickText(create.getWindow().getDecorView(), register);
        // The legal checkbox is checked before the server is contacted, so this toast appears at
        // once without waiting.
        assertEquals("Agree private policy", latestToast());

        ((CheckBox) create.findViewById(R.id.acceptLegals_checkbox)).setChecked(true);
        clickText(create.getWindow().getDecorView(), register);
        // The first server attempt uses a name the server already knows, to see its rejection
        // message before registering the unique name.
        waitFor(() -> "The user name anna is already taken.".equals(latestToast()));

        type(create, R.id.username_txt, name);
        clickText(create.getWindow().getDecorView(), register);
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(name, prefs.getString("pref_login_username", null));
        assertTrue(app.getApplicationUser().isAuthenticated());

        // Resuming makes the drawer re-read the now-authenticated user into the header and the
        // login entry.
        mainController.pause().resume();
        View header = nav.getHeaderView(0);
        TextView loginInfo = header.findViewById(R.id.login_info_text);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(name, loginInfo.getText().toString());
        assertNotNull(loginInfo.getCompoundDrawables()[0]);
        assertEquals(app.getString(R.string.nav_header_user_logout), nav.getMenu().findItem(R.id.nav_login).getTitle().toString());

        // bookmarks and uploaded tracks go with the login; a recorded track that was not uploaded stays
        ContentResolver resolver = app.getContentResolver();
        ContentValues bookmark = new ContentValues();
        bookmark.put(TrackProvider.COLUMN_BOOKMARKS_FILEID, "abc");
        bookmark.put(TrackProvider.COLUMN_BOOKMARKS_NAME, "abc");
        bookmark.put(TrackProvider.COLUMN_BOOKMARKS_CREATED_AT, "1");
        resolver.insert(TrackProvider.BOOKMARKS_URI, bookmark);
        for (String uploaded : new String[] {"true", "false"}) {
            ContentValues track = new ContentValues();
            track.put(TrackProvider.COLUMN_TRACKS_NAME, "t-" + uploaded);
            track.put(TrackProvider.COLUMN_TRACKS_UPLOADED, uploaded);
            track.put(TrackProvider.COLUMN_TRACKS_CREATED_AT, 1L);
            resolver.insert(TrackProvider.TRACK_URI, track);
        }
        assertEquals(1, count(resolver, TrackProvider.BOOKMARKS_URI));
        assertEquals(2, count(resolver, TrackProvider.TRACK_URI));

        header.performClick();
        AccountActivity account = startNext(main, AccountActivity.class);
        clickText(account.getWindow().getDecorView(), app.getString(R.string.nav_header_user_logout));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, account.findViewById(R.id.progress_dialog).getVisibility());
        // The confirmed logout shows the progress view and starts LogoutService. Robolectric does
        // not run started services on its own, so the test builds the service from that intent and
        // runs one start command.
        Intent logout = shadowOf(app).getNextStartedService();
        assertEquals(LogoutService.class.getName(), logout.getComponent().getClassName());
        Robolectric.buildService(LogoutService.class, logout).create().startCommand(0, 1);
        // The account screen finishes when the logout has completed.
        waitFor(account::isFinishing);

        assertFalse(app.getApplicationUser().isAuthenticated());
        assertNull(prefs.getString("pref_login_username", null));
        assertFalse(app.getSharedPreferences("pref_authentication_file", Context.MODE_PRIVATE).contains("pref_hash_value"));
        // After logout, the bookmark and the uploaded track are gone; only the track not uploaded
        // remains, so the count falls from 2 to 1.
        assertEquals(0, count(resolver, TrackProvider.BOOKMARKS_URI));
        assertEquals(1, count(resolver, TrackProvider.TRACK_URI));

        mainController.pause().resume();
        assertEquals(View.GONE, header.getVisibility());
        selectDrawer(main, R.id.nav_login);
        // After logout, the login entry again offers login and continuing without login.
        AccountActivity again = startNext(main, AccountActivity.class);
        assertNotNull(again.findViewById(R.id.account_activity_login_btn));
        assertNotNull(again.findViewById(R.id.without_login_btn));
    }

    private static int count(ContentResolver resolver, Uri uri) {
        // try-with-resources closes the cursor after counting every row at the URI.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
