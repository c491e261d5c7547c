/*
 * Builds the drawer list with a login header plus one row per RentaVanNavigationDrawerItem. On
 * each resume it refreshes the header from the logged-in user and checks the row of the current
 * activity. setUp hands the drawer layout and the view with the given fragment id to the inherited
 * action-bar setup.
 */
package com.rentavan.android.navigation;

import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.NavigationDrawerFragment;
import com.rentavan.android.R;
import com.rentavan.android.domain.TrackType;

/**
 * Drawer with a login header above one row per RentaVanNavigationDrawerItem.
 */
public class RentaVanNavigationDrawerFragment extends NavigationDrawerFragment {

    private View header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView = (ListView) rootView.findViewById(R.id.navigation_drawer_list);

        header = inflater.inflate(R.layout.fragment_navigation_drawer_header, drawerListView, false);
        // The header is not selectable but still takes list position 0, which shifts every item
        // row down by one.
        drawerListView.addHeaderView(header, null, false);

        RentaVanNavArrayAdapter navListAdapter = new RentaVanNavArrayAdapter(rootView.getContext(),
                RentaVanNavigationDrawerItem.values());

        drawerListView.setAdapter(navListAdapter);
        drawerListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        addUserNameContent();

        setSelectedItem(getActivity());
        // Item indexes exclude the header, so the header count is added; e.g. selected index 2
        // with one header checks list position 3.
        drawerListView.setItemChecked(getSelectedIndex() + drawerListView.getHeaderViewsCount(), true);
    }

    /**
     * Set user name to drawer head if logged in.
     */
    public void addUserNameContent() {
        // Needs the fragment to be attached, since getActivity is dereferenced here.
        GPSiesdroidApplication application = (GPSiesdroidApplication) getActivity().getApplication();
        String userName = application.getApplicationUser().getUserName();
        // A null or empty name means no user is logged in, so the login button is shown instead.
        if (!TextUtils.isEmpty(userName)) {
            loginNavigationText = (TextView) header.findViewById(R.id.login_info_text);
            loginNavigationText.setText(userName);
            header.findViewById(R.id.login_btn).setVisibility(View.GONE);
            header.findViewById(R.id.login_info_text).setVisibility(View.VISIBLE);
            TrackType preferredTrackType = application.getApplicationUser().getPreferredTrackType();
            // The name gets a leading icon taken from the user's preferred track type.
            loginNavigationText.setCompoundDrawablesWithIntrinsicBounds(loginNavigationText.getResources()
                    .getDrawable(preferredTrackType.getResourceId()), null, null, null);
        } else {
            header.findViewById(R.id.login_btn).setVisibility(View.VISIBLE);
            header.findViewById(R.id.login_info_text).setVisibility(View.GONE);
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, boolean isDrawerToggle) {
        // The fragment id is looked up in the host activity, so it must already be in that
        // activity's view hierarchy.
        super.setUpActionBarDrawer(drawerLayout, getActivity().findViewById(fragmentId), isDrawerToggle);
    }
}
