/*
 * Hosts the main screen: a toolbar, a navigation drawer and one content fragment that drawer
 * choices swap. Fragment-type drawer items replace the content fragment, always under the shared
 * TAG, and set the screen title, while activity-type items launch another screen. TAG ties the
 * pieces together: it tags the content fragment that the help action looks up, keys the saved
 * title in the instance state, and serves as the fallback help key. The drawer's open state is
 * kept in a flag updated both by drawer callbacks and by the Menu key, Back key and home button
 * toggles. Each resume resynchronizes the toggle icon and refreshes the login header.
 */
package com.rentavan.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.rentavan.android.account.AccountActivity;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.imprint.ImprintActivity;
import com.rentavan.android.preference.PrefActivity;
import com.rentavan.android.track.StreamTrackListFragment;
import com.rentavan.android.track.collection.CollectionFragment;
import com.rentavan.android.track.search.TrackSearchFragment;
import com.rentavan.android.tracking.TrackingActivity;

/**
 * Main activity with the navigation drawer.
 */
public class RentaVanMainDrawerActivity extends RentaVanBaseActivity {
    /**
     * Used as the content fragment tag, the saved-title bundle key and the fallback help key;
     * changing it changes all three.
     */
    private static final String TAG = "RentaVanMainDrawerActivity";
    private DrawerLayout _mDL;

    private NavigationView _mDrwMenu;
    private ActionBarDrawerToggle _mAbDT;
    /**
     * True while the drawer is open; set by the toggle's open and close callbacks and also flipped
     * at once by _drwToggleOpen.
     */
    private boolean _mFlgDrwOpen;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set flag that the app has already been started
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes to disk asynchronously, so the flag is visible in memory at once but may
        // not yet be stored when onCreate returns.
        prefs.edit()
                .putBoolean("already_started", true)
                .apply();

        // The layout must be set before _setupToolbar, which looks up the toolbar, drawer and
        // navigation views inside it.
        setContentView(R.layout.activity_gpsiesdrawer);

        _setupToolbar();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current title so onRestoreInstanceState can reapply it alongside the restored
        // content fragment.
        outState.putCharSequence(TAG, getTitle());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setTitle(savedInstanceState.getCharSequence(TAG));
    }

    @Override
    public void onBackPressed() {
        // Every Back press that reaches here asks to confirm exit instead of finishing directly;
        // the open-drawer case is consumed earlier in onKeyDown.
        _showExitDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Aligns the toggle's icon with the drawer's real open or closed state.
        _mAbDT.syncState();

        // Runs on every resume so the header and login item match the current user each time the
        // screen returns to the front.
        _uiUpdateLogin();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back while the drawer is open only closes it; returning true keeps the key from reaching
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && _mFlgDrwOpen) {
            _drwToggleOpen();
            return true;
        }
        // The hardware Menu key opens or closes the drawer rather than showing the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            _drwToggleOpen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance at the item, covering clicks on the toolbar's
        // navigation icon.
        if (_mAbDT.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_preference:
                final Intent presIntent = new Intent(this, PrefActivity.class);
                startActivity(presIntent);
                return true;

            case R.id.action_help:
                // Finds whichever fragment currently fills the content area; null when none has
                // been shown, in which case TAG itself becomes the help key.
                final Fragment fmt = getSupportFragmentManager().findFragmentByTag(TAG);
                // Every fragment shown in the content area must extend RentaVanFragment, or this
                // cast throws.
                final String helpId = fmt == null ? TAG : ((RentaVanFragment) fmt).getHelpKey();
                HelpActivity.showHelp(this, helpId);
                return true;

            case R.id.action_imprint:
                final Intent imprintIntent = new Intent(this, ImprintActivity.class);
                startActivity(imprintIntent);
                return true;

            // Toggles the drawer when the home item was not already consumed by the drawer toggle
            // above.
            case android.R.id.home:
                _drwToggleOpen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler; the drawer is closed before the account
     * screen opens, so it is shut on return.
     */
    public void showAccount(final View view) {
        final Intent intent = new Intent(this, AccountActivity.class);
        _mDL.closeDrawers();
        startActivity(intent);
    }

    private void _setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _mDL = findViewById(R.id.drawer_layout);
        _mDrwMenu = findViewById(R.id.navigation_drawer);

        // The anonymous subclass records open and closed transitions into _mFlgDrwOpen, which the
        // key and home handlers read.
        _mAbDT = new ActionBarDrawerToggle(this, _mDL, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(final View drawerView) {
                _mFlgDrwOpen = false;
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                _mFlgDrwOpen = true;
            }
        };
        // Without this registration neither the flag callbacks nor the toggle's icon updates would
        // run.
        _mDL.addDrawerListener(_mAbDT);

        // Initial content is the stream track list, with its matching title. A recreated activity
        // keeps the restored content fragment, and onRestoreInstanceState its title.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            _showFragment(new StreamTrackListFragment());
            setTitle(R.string.nav_route_discover);
        }

        _setupDrawerContent();
    }

    private void _setupDrawerContent() {
        _mDrwMenu.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {
                        _selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    private void _uiUpdateLogin() {
        // Determine login state and update header and login/logout item.
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        final String userName = app.getApplicationUser().getUserName();
        // Assumes the drawer has at least one header view; index 0 is the first.
        final View vNavHeader = _mDrwMenu.getHeaderView(0);
        final MenuItem loginItem = _mDrwMenu.getMenu().findItem(R.id.nav_login);

        // A null or empty name counts as logged out: the header is hidden and the login item takes
        // the nav_header_user_name title; otherwise it takes the logout title.
        if (TextUtils.isEmpty(userName)) {
            vNavHeader.setVisibility(View.GONE);
            loginItem.setTitle(R.string.nav_header_user_name);
        } else {
            vNavHeader.setVisibility(View.VISIBLE);
            final TextView txt = vNavHeader.findViewById(R.id.login_info_text);
            final TrackType prefTt = app.getApplicationUser().getPreferredTrackType();

            txt.setText(userName);
            // Puts the preferred track type's icon left of the name; the zeros mean no top, right
            // or bottom drawable.
            txt.setCompoundDrawablesWithIntrinsicBounds(prefTt.getResourceId(), 0, 0, 0);
            loginItem.setTitle(R.string.nav_header_user_logout);
        }
    }

    /**
     * Fragment items replace the content, become the checked item and lend their title to the
     * screen; activity items launch a screen and are unchecked and made non-checkable, so the
     * highlight stays on the current content. Example: tapping nav_tracking starts
     * TrackingActivity and leaves title and content as they were.
     */
    private void _selectDrawerItem(final MenuItem menuItem) {
        boolean flgCheckable = true;
        switch (menuItem.getItemId()) {

            case R.id.nav_search_track:
                _startFragment(TrackSearchFragment.class);
                break;

            case R.id.nav_collection:
                _startFragment(CollectionFragment.class);
                break;

            case R.id.nav_tracklist:
                _startFragment(StreamTrackListFragment.class);
                break;

            case R.id.nav_tracking:
                _startActivity(TrackingActivity.class);
                flgCheckable = false;
                break;

            case R.id.nav_login:
                _startActivity(AccountActivity.class);
                flgCheckable = false;
                break;

            // Unknown ids fall back to the stream track list but still mark the tapped item
            // checked and use its title.
            default:
                _startFragment(StreamTrackListFragment.class);
        }
        if (!flgCheckable) {
            menuItem.setChecked(false);
            menuItem.setCheckable(false);
        } else {
            menuItem.setChecked(true);
            setTitle(menuItem.getTitle());
        }

        // Close the navigation drawer
        _mDL.closeDrawers();
    }

    private void _startActivity(final Class<? extends AppCompatActivity> clazz) {
        final Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    /**
     * Creates the fragment by reflection, which needs a public no-argument constructor; any
     * failure is only printed, leaving the old content while the caller still updates check state
     * and title.
     */
    private void _startFragment(final Class<? extends Fragment> clazz) {
        try {
            final Fragment fragment = clazz.newInstance();
            _showFragment(fragment);
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
    }

    private void _showFragment(final Fragment fragment) {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // replace removes the current content fragment, so the content area holds one fragment
        // tagged TAG; commit schedules the change rather than running it immediately.
        fragmentManager.beginTransaction()
                .replace(R.id.content, fragment, TAG)
                .commit();
    }

    private void _showExitDialog() {
        // Only onYes is overridden: Yes finishes the activity, while No or cancelling the dialog
        // leaves it running.
        RentaVanErrorDialog.showConfirmDialog(this
                , R.string.dialog_exit_app_header
                , R.string.dialog_exit_app_msg
                , new RentaVanErrorDialog.ConfirmHolderA() {
                    public void onYes() {
                        RentaVanMainDrawerActivity.this.finish();
                    }
                }
        );
    }

    private void _drwToggleOpen() {
        // Flips the flag right away instead of waiting for the drawer callback, which later sets
        // the same value. Example: flag false leads to openDrawer and the flag becomes true, so a
        // second press closes it.
        if (_mFlgDrwOpen) {
            _mDL.closeDrawer(_mDrwMenu);
        } else {
            _mDL.openDrawer(_mDrwMenu);
        }
        _mFlgDrwOpen = !_mFlgDrwOpen;
    }


}
