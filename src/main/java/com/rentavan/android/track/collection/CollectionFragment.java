/*
 * Shows the track collection as swipeable tabs. onResume compares the user's login state with the
 * state the pager was last built for, and builds a new tab set only when the two differ. After a
 * login or logout the screen therefore switches tab sets without being recreated.
 */
package com.rentavan.android.track.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.RentaVanFragment;

/**
 * The collection of tracks in tabs: bookmarks (logged-in users only), recorded tracks and history.
 */
public class CollectionFragment extends RentaVanFragment {

    /**
     * The login state the current pager adapter was built for.
     */
    private boolean authenticated;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_collection, container, false);
        final GPSiesdroidApplication application = GPSiesdroidApplication.ref();
        /* inverted so that the first onResume sets up the pager */
        authenticated = !application.getApplicationUser().isAuthenticated();
        // The background image is chosen by the application.
        root.findViewById(R.id.collectionMainContainer).setBackgroundResource(application.getBackgroundResourceId());

        viewPager = (ViewPager) root.findViewById(R.id.pager);
        ((TabLayout) root.findViewById(R.id.collection_tabs)).setupWithViewPager(viewPager);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        final boolean isAuthenticated = GPSiesdroidApplication.ref().getApplicationUser().isAuthenticated();
        // When the state has not changed, the pager keeps its adapter and its current tab across
        // resumes.
        if (authenticated != isAuthenticated) {
            authenticated = isAuthenticated;
            // The new adapter takes over the tabs' fragments by their page ids, so an upload that
            // the recorded tab retries after a login still reports to that tab.
            final CollectionTabs[] tabs = isAuthenticated ? CollectionTabsForUsers.values() : CollectionTabsForUnregistered.values();
            viewPager.setAdapter(new CollectionPagerAdapter(getChildFragmentManager(), getActivity(), tabs));
            // Users start on the bookmarks; without a bookmarks tab, position 1 is the history.
            viewPager.setCurrentItem(isAuthenticated ? 0 : 1, false);
        }
    }

    @Override
    public String getHelpKey() {
        // The key that selects this screen's help page.
        return "CollectionActivity";
    }
}
