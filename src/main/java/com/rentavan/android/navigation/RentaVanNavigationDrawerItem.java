/*
 * Fixed drawer entries, each tying an activity class to a title and an icon resource. Declaration
 * order is the row order, since getPosition returns the ordinal and the drawer passes values() to
 * its adapter. valueOf(Class) maps a running activity back to its entry.
 */
package com.rentavan.android.navigation;

import android.app.Activity;

import com.rentavan.android.NavigationDrawerItem;
import com.rentavan.android.R;
import com.rentavan.android.track.StreamTrackListActivity;
import com.rentavan.android.track.collection.CollectionActivity;
import com.rentavan.android.track.search.TrackSearchActivity;
import com.rentavan.android.tracking.TrackingActivity;

public enum RentaVanNavigationDrawerItem implements NavigationDrawerItem {

    ROUTE_SEARCH(TrackSearchActivity.class, R.string.nav_route_search, R.drawable.gpsiestheme_ab_item_map_search),
    TRACKING_ROUTE(TrackingActivity.class, R.string.nav_tracking, R.drawable.gpsiestheme_ab_item_record_track),
    MY_COMPILATION(CollectionActivity.class, R.string.nav_my_compilation, R.drawable.gpsiestheme_ab_item_folder),
    DISCOVER_ROUTES(StreamTrackListActivity.class, R.string.nav_route_discover, R.drawable.gpsiestheme_ab_item_list_bullets);

    private final Class<? extends Activity> activity;
    private final int titleId;
    private final int iconId;

    RentaVanNavigationDrawerItem(Class<? extends Activity> activity, int titleId, int iconId) {
        this.activity = activity;
        this.titleId = titleId;
        this.iconId = iconId;
    }

    @Override
    public Class<? extends Activity> getActivity() {
        return activity;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }

    @Override
    public int getPosition() {
        // Reordering the constants therefore changes every entry's position.
        return ordinal();
    }

    /**
     * A linear scan with identity comparison, so only the exact class matches, not a subclass; an
     * activity that is not in the drawer gives null.
     */
    public static RentaVanNavigationDrawerItem valueOf(Class<? extends Activity> activity) {
        for (RentaVanNavigationDrawerItem navItem : RentaVanNavigationDrawerItem.values()) {
            if (navItem.getActivity() == activity) {
                return navItem;
            }
        }
        return null;
    }
}
