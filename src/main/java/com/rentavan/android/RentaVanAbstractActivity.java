/*
 * Base for screens that have the navigation drawer. onCreate reports a screen view when analytics
 * is allowed, and onResume fetches and sets up the drawer fragment. The options menu, action-bar
 * restore and account shortcut then depend on that fragment. Menu items open the preference, help
 * or imprint screens; subclasses supply the menu resource and may turn off the drawer toggle.
 */
package com.rentavan.android;

import android.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import android.content.Intent;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rentavan.android.account.AccountActivity;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.imprint.ImprintActivity;
import com.rentavan.android.navigation.RentaVanNavigationDrawerFragment;
import com.rentavan.android.preference.PrefActivity;

public abstract class RentaVanAbstractActivity extends FragmentActivity {

    private static final String TAG = RentaVanAbstractActivity.class.getSimpleName();

    /**
     * Null until the first onResume; onCreateOptionsMenu checks for null, but showAccountOptions
     * does not, so it must only run after onResume.
     */
    private RentaVanNavigationDrawerFragment rentavanNavigationDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hit is tagged with the concrete subclass name, so each screen reports under its own
        // class.
        if (getRentavanApplication().isAnalyticsAllowed()) {
            Tracker tracker = getRentavanApplication().getTracker();
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout must hold a RentaVanNavigationDrawerFragment with id navigation_drawer, or
        // the cast fails or setUp throws on null.
        rentavanNavigationDrawer = (RentaVanNavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        Log.d(TAG, "init navigation drawer");
        rentavanNavigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout),
                isDrawerToggle());
    }

    public GPSiesdroidApplication getRentavanApplication() {
        return (GPSiesdroidApplication) super.getApplication();
    }

    /**
     * Menu resource inflated in onCreateOptionsMenu, only while the drawer is closed.
     */
    protected abstract int getMenuId();

    /**
     * Passed to setUp as its isDrawerToggle flag; subclasses override it to pass false.
     */
    protected boolean isDrawerToggle() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, the screen's menu and action-bar title are not applied.
        if (rentavanNavigationDrawer != null && !rentavanNavigationDrawer.isDrawerOpen()) {
            getMenuInflater().inflate(getMenuId(), menu);
            restoreActionBar();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_preference:
            Intent preferenceIntent = new Intent(this, PrefActivity.class);
            startActivity(preferenceIntent);
            break;
        case R.id.action_help:
            Intent helpIntent = new Intent(this, HelpActivity.class);
            // The help screen receives the calling screen's simple class name under "context".
            helpIntent.putExtra("context", this.getClass().getSimpleName());
            startActivity(helpIntent);
            break;
        case R.id.action_imprint:
            Intent imprintIntent = new Intent(this, ImprintActivity.class);
            startActivity(imprintIntent);
            break;
        default:
            break;
        }
        // Every branch falls through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void showAccountOptions(View v) {
        Intent intent = new Intent(this, AccountActivity.class);
        // Closes every open drawer before AccountActivity is started.
        rentavanNavigationDrawer.getDrawerLayout().closeDrawers();
        startActivity(intent);
    }

    protected void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setIcon(R.drawable.gpsiestheme_ic_launcher);
            actionBar.setTitle(getTitle());
        }
    }

    protected RentaVanNavigationDrawerFragment getRentavanNavigationDrawer() {
        return rentavanNavigationDrawer;
    }
}
