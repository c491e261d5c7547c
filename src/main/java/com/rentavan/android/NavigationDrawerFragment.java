/*
 * Runs the navigation drawer of a host activity: the host's list of NavigationDrawerItem rows and
 * the ActionBarDrawerToggle that ties the drawer to the action bar. The host must call
 * setUpActionBarDrawer before the drawer reacts to the home button or reports itself open. A tap
 * on a row closes the drawer and starts that row's activity. setSelectedItem reads drawerListView,
 * so a subclass must have filled that list with its adapter first.
 */
package com.rentavan.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Base of the navigation drawer: a list of NavigationDrawerItem rows, each starting its activity.
 * Subclasses build the list in onCreateView; the host calls setUpActionBarDrawer.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    protected ListView drawerListView;
    protected TextView loginNavigationText;

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * -1 until setSelectedItem finds a row for the current activity.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the drawer toggle handles the home button of the action bar
        setHasOptionsMenu(true);
    }

    /**
     * Marks the row of the given activity as the selected one. An activity with no row keeps the
     * previous selection.
     */
    public void setSelectedItem(Activity activity) {
        final ListAdapter adapter = drawerListView.getAdapter();
        // Every row is checked and the loop does not stop at a match, so if two rows name the same
        // activity class the last one wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object item = adapter.getItem(i);
            // Matches by exact class identity, so a subclass of a row's activity does not select
            // that row.
            if (item instanceof NavigationDrawerItem && ((NavigationDrawerItem) item).getActivity() == activity.getClass()) {
                // Stores the item's own position, not the adapter index i, so header rows or
                // reordered rows do not shift the selection.
                selectedIndex = ((NavigationDrawerItem) item).getPosition();
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * With isDrawerToggle the action bar's home button opens and closes the drawer. The options
     * menu is rebuilt whenever the drawer opens or closes.
     */
    protected void setUpActionBarDrawer(DrawerLayout drawerLayout, View fragmentContainerView, boolean isDrawerToggle) {
        // the host sets the drawer up on every resume; the toggle of the last set-up goes
        if (drawerToggle != null) {
            // this.drawerLayout is still the layout of the previous set-up here, so the old toggle
            // must be detached before the field is overwritten on the next line; otherwise it
            // would keep listening to the old layout.
            this.drawerLayout.removeDrawerListener(drawerToggle);
        }
        this.drawerLayout = drawerLayout;
        this.fragmentContainerView = fragmentContainerView;
        if (isDrawerToggle) {
            final ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }
        // Each drawer open or close rebuilds the options menu, so menu code can hide items while
        // isDrawerOpen() is true.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        // without the indicator the toggle leaves the home button alone
        drawerToggle.setDrawerIndicatorEnabled(isDrawerToggle);
        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the indicator in line with the drawer's current open or closed state, for example
        // after a rotation with the drawer left open.
        drawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // false before any set-up, because drawerLayout is still null then.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims the home button tap when it opens or closes the drawer; any other
        // item, or any tap before set-up, goes on to the default handling.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Closes the drawer and starts the row's activity unless it is the one already shown.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object item = parent.getItemAtPosition(position);
        if (drawerLayout != null) {
            // The drawer closes on every tap, also on a row of the activity already shown.
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        // Tapping the current activity's row only closes the drawer, so no second copy of that
        // activity is stacked.
        if (item instanceof NavigationDrawerItem && ((NavigationDrawerItem) item).getActivity() != getActivity().getClass()) {
            startActivity(new Intent(getActivity(), ((NavigationDrawerItem) item).getActivity()));
        }
    }
}
