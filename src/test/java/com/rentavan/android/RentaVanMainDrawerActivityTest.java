/*
 * Exercises the main drawer screen. Drawer entries either swap the fragment in R.id.content or
 * start other activities. The options menu opens preferences, context-sensitive help and the
 * imprint. Back first closes an open drawer and otherwise asks before leaving, and the header
 * reflects the application user. setUp runs settle so the start-up login check cannot interfere.
 * It keeps the controller so tests can recreate, pause and resume the same activity, and idles the
 * looper so the first fragment is committed.
 */
package com.rentavan.android;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.rentavan.android.account.AccountActivity;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.imprint.ImprintActivity;
import com.rentavan.android.preference.PrefActivity;
import com.rentavan.android.track.StreamTrackListFragment;
import com.rentavan.android.track.collection.CollectionFragment;
import com.rentavan.android.track.search.TrackSearchFragment;
import com.rentavan.android.tracking.TrackingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RentaVanMainDrawerActivityTest {

    /**
     * Kept so tests can recreate the activity or pause and resume it to make it refresh.
     */
    private ActivityController<RentaVanMainDrawerActivity> controller;
    private RentaVanMainDrawerActivity main;
    private NavigationView nav;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.settle();
        controller = Robolectric.buildActivity(RentaVanMainDrawerActivity.class).setup();
        main = controller.get();
        nav = main.findViewById(R.id.navigation_drawer);
        // Runs the pending fragment transaction so the initial content fragment exists before
        // tests look it up.
        shadowOf(getMainLooper()).idle();
    }

    private Fragment select(int itemId) {
        // Goes through the same menu callback a tap would; idling commits the resulting fragment
        // transaction before the lookup.
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts; with nothing started it throws.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof StreamTrackListFragment);
        assertTrue(select(R.id.nav_search_track) instanceof TrackSearchFragment);
        assertEquals(main.getString(R.string.nav_route_search), main.getTitle().toString());
        assertTrue(select(R.id.nav_collection) instanceof CollectionFragment);
        assertTrue(select(R.id.nav_tracklist) instanceof StreamTrackListFragment);
        select(R.id.nav_tracking);
        assertEquals(TrackingActivity.class.getName(), nextStarted());
        // Both the tracking entry and the login entry start activities instead of replacing the
        // fragment.
        select(R.id.nav_login);
        assertEquals(AccountActivity.class.getName(), nextStarted());

        // recreated, e.g. turned: the chosen screen and its title stay
        select(R.id.nav_search_track);
        // recreate destroys the activity and builds a new one from saved state, so main must be
        // reassigned; the idle lets the restored fragment settle.
        main = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TrackSearchFragment);
        assertEquals(main.getString(R.string.nav_route_search), main.getTitle().toString());
    }

    @Test
    public void menuOpensPreferencesHelpForTheShownScreenAndImprint() {
        shadowOf(main).clickMenuItem(R.id.action_preference);
        assertEquals(PrefActivity.class.getName(), nextStarted());

        select(R.id.nav_search_track);
        // Help is asked for while the search screen is shown, so the help URL checked below
        // carries the search screen's context.
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Building HelpActivity from the captured intent makes it load the URL the main screen
        // chose.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        WebView web = helpActivity.findViewById(R.id.webview_help);
        assertEquals("https://m.trackhelp.example/androidHelp.do?helpContext=TrackSearchActivity",
                shadowOf(web).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.action_imprint);
        Intent imprint = shadowOf(main).getNextStartedActivity();
        assertEquals(ImprintActivity.class.getName(), imprint.getComponent().getClassName());
        ImprintActivity imprintActivity = Robolectric.buildActivity(ImprintActivity.class, imprint).setup().get();
        TextView text = imprintActivity.findViewById(R.id.imprint_text);
        assertTrue(text.getText().toString().startsWith("Imprint"));
    }

    @Test
    public void backClosesTheOpenDrawerElseAsksBeforeLeaving() {
        // the menu key opens the drawer; back then only closes it
        Dialog before = ShadowDialog.getLatestDialog();
        // The menu key opens the drawer and back closes it; onKeyDown returns true when the key
        // was handled.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        // Negative first, because a positive answer finishes the activity and would end the check.
        answerExitDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        answerExitDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /**
     * Each call presses back again, so a fresh exit dialog appears. It checks the message text,
     * clicks the button, and idles so the click's posted work runs.
     */
    private void answerExitDialog(int button) {
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_exit_app_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The header shows a user by name with the preferred type's icon; a user without name is a guest. */
    @Test
    public void headerShowsTheUserAndThePreferredTypesIcon() {
        AuthenticatedUser user = new AuthenticatedUser();
        user.setUserName("carla");
        user.setPreferredTrackType(TrackType.JOGGING);
        // The user is set on the application directly; nothing is stored or sent to the server.
        GPSiesdroidApplication.ref().setApplicationUser(user);
        // Pausing and resuming makes the activity re-read the application user into the header.
        controller.pause().resume();
        TextView info = nav.getHeaderView(0).findViewById(R.id.login_info_text);
        assertEquals("carla", info.getText().toString());
        // Checks that the left compound drawable was created from the resource id belonging to the
        // preferred track type.
        assertEquals(TrackType.JOGGING.getResourceId(), shadowOf(info.getCompoundDrawables()[0]).getCreatedFromResId());

        nav.getHeaderView(0).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted());
        // The default shared preferences file is named after the package with "_preferences";
        // clicking the header also sets already_started there.
        assertTrue(main.getSharedPreferences(main.getPackageName() + "_preferences", 0).getBoolean("already_started", false));
    }
}
