/*
 * Starts each drawer screen with Robolectric and checks its content against live data, along with
 * its navigation drawer. checkDrawer is shared by the tests: it matches the rows to
 * RentaVanNavigationDrawerItem in ordinal order under one header, checks that the screen's own row
 * is checked, and checks that clicking another row starts that item's activity. Every test first
 * calls settle in setUp; the track list test also places the device and waits for a location
 * before the screen is built.
 */
package com.rentavan.android.navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.domain.Track;
import com.rentavan.android.track.StreamTrackListActivity;
import com.rentavan.android.track.collection.CollectionActivity;
import com.rentavan.android.track.search.TrackSearchActivity;
import com.rentavan.android.track.search.TrackSearchResultListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.rentavan.android.AppTestSupport.placeDevice;
import static com.rentavan.android.AppTestSupport.settle;
import static com.rentavan.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens of the other version, each started by an explicit intent, with their drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    @Before
    public void setUp() throws Exception {
        settle();
    }

    /**
     * The drawer lists every entry under the login header, marks the screen's own, opens, starts another entry's
     * screen and nothing for the own one.
     */
    private static void checkDrawer(Activity screen, RentaVanNavigationDrawerItem own) {
        ListView drawer = screen.findViewById(R.id.navigation_drawer);
        int header = drawer.getHeaderViewsCount();
        // Exactly one header, so each row sits at the header count plus its item's ordinal; the
        // enum order must match the adapter order.
        assertEquals(1, header);
        for (RentaVanNavigationDrawerItem item : RentaVanNavigationDrawerItem.values()) {
            // Builds each row's view from the adapter without a convertView and reads its text, so
            // every row view must be a TextView.
            TextView row = (TextView) drawer.getAdapter().getView(header + item.ordinal(), null, drawer);
            assertEquals(screen.getString(item.getTitleId()), row.getText().toString());
        }
        assertEquals(header + RentaVanNavigationDrawerItem.values().length, drawer.getCount());
        // The screen's own item is marked through the list's checked position, shifted by the
        // header.
        assertEquals(header + own.ordinal(), drawer.getCheckedItemPosition());

        DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation and drains the main looper, so the open state is
        // settled before isDrawerOpen is asked.
        layout.openDrawer(drawer, false);
        shadowOf(getMainLooper()).idle();
        assertTrue(layout.isDrawerOpen(drawer));

        // Clicking the own row must start nothing. getNextStartedActivity also takes the intent
        // off Robolectric's queue, so the next check sees only the intent of the other click.
        shadowOf(drawer).performItemClick(header + own.ordinal());
        assertNull(shadowOf(screen).getNextStartedActivity());
        RentaVanNavigationDrawerItem[] items = RentaVanNavigationDrawerItem.values();
        // Takes the next item and wraps round with modulo, e.g. with four items the last one's
        // neighbour is index 0, so the click always goes to a different entry.
        RentaVanNavigationDrawerItem other = items[(own.ordinal() + 1) % items.length];
        shadowOf(drawer).performItemClick(header + other.ordinal());
        assertEquals(other.getActivity().getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<String> fileIds(ListView list) {
        List<String> ids = new ArrayList<String>();
        // Skips the header rows and casts each item to Track, so the adapter must hold Track
        // items.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            ids.add(((Track) list.getItemAtPosition(i)).getFileId());
        }
        return ids;
    }

    @Test
    public void streamTrackListShowsTheRecommendedTracksNearTheDevice() throws Exception {
        // The device is placed, and its location awaited for up to 10000 ms, before the screen
        // starts, so the list is built around that point.
        placeDevice(48.0040, 7.8170);
        GPSiesdroidApplication.ref().getLastLocationWaiting(10000);
        StreamTrackListActivity screen = Robolectric.buildActivity(StreamTrackListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.tracklist_view);
        // Loading has ended when the progress view turns INVISIBLE; only then is the list read.
        waitFor(() -> screen.findViewById(R.id.progress_dialog).getVisibility() == View.INVISIBLE);
        List<String> ids = fileIds(list);
        // bkdreisam must be present and listed before bktuniberg, and jgseepark, which the name
        // search below finds, must be absent; the id list is the failure message.
        assertTrue(ids.toString(), ids.indexOf("bkdreisam") >= 0 && ids.indexOf("bkdreisam") < ids.indexOf("bktuniberg"));
        assertFalse(ids.contains("jgseepark"));
        checkDrawer(screen, RentaVanNavigationDrawerItem.DISCOVER_ROUTES);
    }

    @Test
    public void trackSearchSearchesByName() throws Exception {
        TrackSearchActivity screen = Robolectric.buildActivity(TrackSearchActivity.class).setup().get();
        checkDrawer(screen, RentaVanNavigationDrawerItem.ROUTE_SEARCH);
        screen.findViewById(R.id.area).performClick();
        ((TextView) screen.findViewById(R.id.track_name)).setText("Seepark");
        screen.findViewById(R.id.btn_search_track).performClick();
        // Robolectric does not start the next screen itself, so the result screen is built from
        // the captured intent and gets exactly what the search screen put into it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TrackSearchResultListActivity.class.getName(), intent.getComponent().getClassName());
        TrackSearchResultListActivity results =
                Robolectric.buildActivity(TrackSearchResultListActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.search_result);
        // Polls until the result list, which fills asynchronously, holds jgseepark.
        waitFor(() -> fileIds(list).contains("jgseepark"));
    }

    @Test
    public void collectionShowsItsTabsAndSwitchesThemByTheirButtons() throws Exception {
        CollectionActivity screen = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        checkDrawer(screen, RentaVanNavigationDrawerItem.MY_COMPILATION);
        ViewPager pager = screen.findViewById(R.id.pager);
        // without login: no bookmarks, the recorded tracks and the history, opened on the history
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertFalse(screen.findViewById(R.id.tab_bookmarks).isEnabled());
        assertTrue(screen.findViewById(R.id.tab_history).isSelected());
        assertTrue(screen.findViewById(R.id.list_history).isShown());

        screen.findViewById(R.id.tab_mytracks).performClick();
        // The tab click switches the pager; idling the looper lets the page change and the tabs'
        // selected states settle.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(screen.findViewById(R.id.tab_mytracks).isSelected());
        assertFalse(screen.findViewById(R.id.tab_history).isSelected());
    }

    /** The drawer added into a host's container, not from a layout, shows its rows there. */
    @Test
    public void drawerAddedToAContainerShowsItsEntries() {
        // A bare Activity hosts the fragment through the platform FragmentManager. commitNow
        // attaches it synchronously, so its list can be looked up right away; the count is one
        // header plus one row per item, as in checkDrawer.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction()
                .add(android.R.id.content, new RentaVanNavigationDrawerFragment()).commitNow();
        ListView drawer = host.findViewById(R.id.navigation_drawer_list);
        assertEquals(1 + RentaVanNavigationDrawerItem.values().length, drawer.getCount());
    }
}
