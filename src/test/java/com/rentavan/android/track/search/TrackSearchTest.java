/*
 * Drives the track search end to end under Robolectric: the drawer opens the search form, the
 * search button starts the result list with the query built from the form, and the list can hand
 * the same search to the result map and get a page back from it. The helpers fill the form, read
 * list rows and headers, and parse the query that travels in the "extra_search_url" extra. City
 * lookups go through a shadowed geocoder that knows only one place. Paging tests log in one user
 * whose 17 uploaded tracks are created once per JVM, because a page holds 15 tracks and the rest
 * spill onto a second page.
 */
package com.rentavan.android.track.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.RentaVanMainDrawerActivity;
import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.track.TrackDetailsMapActivity;
import com.rentavan.android.track.TrackDetailsTextActivity;
import com.rentavan.android.upload.SimpleMultipartEntity;
import com.rentavan.android.upload.UploadEntityBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search form, the result list and the result map, as the drawer's search entry joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackSearchTest.PlacesGeocoder.class)
public class TrackSearchTest {

    /**
     * Owners of the seed tracks; seedTracks keeps only their rows, so tracks that other tests
     * upload under freshly registered users cannot change the expected lists.
     */
    private static final List<String> SEED_USERS = Arrays.asList("anna", "bernd", "carla", "dieter");
    /**
     * Used as the paging user's name.
     */
    private static final String PAGER = "TrackSearchTest_pager";
    /**
     * One full page of 15 plus 2, so the second page holds exactly 2 rows and the header reads 16
     * to 17 of 17.
     */
    private static final int PAGER_TRACKS = 17;
    /**
     * Login hash of the paging user; null until the first logInPager call, and static so the
     * uploads happen only once per JVM.
     */
    private static String pagerHash;

    /**
     * The device's geocoder, playing a place list. Robolectric's ShadowGeocoder answers only the listener
     * form of getFromLocationName; the app calls the blocking form, which times out under the host.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Only "Freiburg" in any letter case resolves, to one address at the city's coordinates;
         * every other name gets an empty list, which the form reports as an unknown address.
         * maxResults is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            if (!name.equalsIgnoreCase("Freiburg")) {
                return Collections.emptyList();
            }
            Address freiburg = new Address(Locale.GERMANY);
            freiburg.setLatitude(47.995);
            freiburg.setLongitude(7.85);
            return Collections.singletonList(freiburg);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.settle();
    }

    // ---- helpers

    private static void idle() {
        // Runs the queued main looper tasks so clicks, fragment changes and posted UI updates take
        // effect before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds the drawer activity through create, start and resume, then fires the search entry of
     * the navigation menu. The idle afterwards lets the fragment transaction finish, so the form's
     * views can be found from the returned activity.
     */
    private static RentaVanMainDrawerActivity openSearch() {
        RentaVanMainDrawerActivity main = Robolectric.buildActivity(RentaVanMainDrawerActivity.class).setup().get();
        idle();
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        nav.getMenu().performIdentifierAction(R.id.nav_search_track, 0);
        idle();
        return main;
    }

    /**
     * Clicks the first button under the form's scroll view whose label equals the text, and fails
     * with that text as the message if none exists.
     */
    private static void check(Activity form, String text) {
        assertTrue(text, clickText(form.findViewById(R.id.search_track_fragment_scroll), text));
    }

    /**
     * Depth-first walk that matches only compound buttons, such as check boxes and radio buttons,
     * by their exact label. It stops at the first hit, so of two buttons sharing a label only the
     * earlier one is clicked.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof CompoundButton && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void type(Activity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * Selects by the item's equality with the given string, so the adapter items must be strings;
     * when several match, the last one wins. If nothing matches, the selection stays as it was and
     * the assertion fails.
     */
    private static void select(Activity form, int spinnerId, String item) {
        Spinner spinner = form.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        assertEquals(item, spinner.getSelectedItem());
    }

    /** Clicks search and returns the result list it starts (after geocoding, if any). */
    private static Intent search(Activity form) throws Exception {
        // The click may first geocode the city off the main thread, so the wait polls until an
        // activity start is recorded. The peek leaves that start in the queue, and the get
        // afterwards consumes it, so a later check for no start sees only newer ones.
        form.findViewById(R.id.btn_search_track).performClick();
        AppTestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(TrackSearchResultListActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static TrackSearchResultListActivity list(Intent intent) throws Exception {
        TrackSearchResultListActivity list =
                Robolectric.buildActivity(TrackSearchResultListActivity.class, intent).setup().get();
        // Activity setup returns before the search reply arrives, so the list is handed back only
        // once the progress view is hidden.
        waitLoaded(list);
        return list;
    }

    private static void waitLoaded(Activity screen) throws Exception {
        // Returns at once if the progress view is already hidden. When a load is triggered by a
        // click, it therefore relies on the view being shown before the first poll.
        AppTestSupport.waitFor(() -> screen.findViewById(R.id.progress_dialog).getVisibility() != View.VISIBLE);
    }

    private static List<Track> rows(TrackSearchResultListActivity list) {
        ListView view = list.findViewById(R.id.search_result);
        List<Track> tracks = new ArrayList<Track>();
        // The adapter count includes header views, so the loop starts after them and returns only
        // the tracks. With one header view and three tracks, positions 1 to 3 are read.
        for (int i = view.getHeaderViewsCount(); i < view.getAdapter().getCount(); i++) {
            tracks.add((Track) view.getAdapter().getItem(i));
        }
        return tracks;
    }

    /** The seed tracks among the rows (tracks that tests upload belong to users they registered). */
    private static List<String> seedTracks(List<Track> tracks) {
        List<String> seed = new ArrayList<String>();
        for (Track track : tracks) {
            if (SEED_USERS.contains(track.getTrackUser().getUserName())) {
                seed.add(track.getFileId());
            }
        }
        return seed;
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String header(int from, int to, int of) {
        // Builds the expected "from, to, of" header from the app's own format string, e.g. 16, 17,
        // 17 for the second page of the paging user.
        return RuntimeEnvironment.getApplication().getString(R.string.fragment_search_search_result_header, from, to, of);
    }

    private static List<String> query(Intent intent, String name) {
        // The extra holds only a query string that starts with "&", so a placeholder base is put
        // in front to let Uri split it into parameters. Every value of a repeated name is returned
        // in order.
        return Uri.parse("http://x/?" + intent.getStringExtra("extra_search_url")).getQueryParameters(name);
    }

    private static GoogleMap map(TrackSearchResultMapActivity screen) throws Exception {
        // The map arrives asynchronously, so the wait first polls for it and then for the end of
        // the marker load.
        AppTestSupport.waitFor(() -> screen.getMap() != null);
        waitLoaded(screen);
        return screen.getMap();
    }

    /** A user of this class with 17 trekking tracks far from the seed's area, uploaded once per JVM. */
    private static void logInPager() throws Exception {
        // Registers the user and uploads the tracks only on the first call. Each upload is a
        // two-point CSV track; for i = 3 both points lie at latitude 10.030, one at longitude 10.0
        // with elevation 100 and one at 10.01 with elevation 120. The differing latitudes keep the
        // 17 tracks apart from each other and far from the seed area.
        if (pagerHash == null) {
            pagerHash = AppTestSupport.registerNewUser(PAGER, "pager-secret");
            for (int i = 0; i < PAGER_TRACKS; i++) {
                String csv = String.format(Locale.US, "Latitude,Longitude,Elevation\n%.3f,10.0,100\n%.3f,10.01,120\n",
                        10 + i * 0.01, 10 + i * 0.01);
                // Status 1 and the trekking type are set on every track, so they match type
                // filters as well as the only-my-tracks search.
                SimpleMultipartEntity form = new UploadEntityBuilder().setLoginHash(pagerHash).setStatus(1)
                        .setTrackName("Pager walk " + i).setTrackType(TrackType.TREKKING).setUploadFile(csv.getBytes()).build();
                HttpURLConnection post = (HttpURLConnection) new URL("https://www.tracks.example/upload.do").openConnection();
                post.setDoOutput(true);
                post.setRequestProperty("Content-Type", form.getContentType().getValue());
                form.writeTo(post.getOutputStream());
                // The upload endpoint answers with a body starting with "OK" on success; anything
                // else fails the test before the search runs.
                assertTrue(new String(post.getInputStream().readAllBytes()).startsWith("OK"));
            }
        }
        // The login runs on every call, not just the first, so the app has this user as its
        // current account even when the uploads were skipped.
        AppTestSupport.logIn(new Intent(RuntimeEnvironment.getApplication(), LoginAccountActivity.class), PAGER, "pager-secret");
        assertEquals(PAGER, GPSiesdroidApplication.ref().getApplicationUser().getUserName());
    }

    // ---- the search form

    @Test
    public void searchByTypeInACityFindsTheSeedTracksThereAndAnUnknownCityIsReported() throws Exception {
        RentaVanMainDrawerActivity form = openSearch();
        // Boxes are found by their localized label, which is why the enum's string resource is
        // resolved through the activity.
        check(form, form.getString(TrackType.TREKKING.getStringResource()));
        type(form, R.id.city, "Freiburg");
        select(form, R.id.track_search_radius, "5 km");

        TrackSearchResultListActivity list = list(search(form));

        // trekking within 5 km of Freiburg: the Rosskopf hike, not the Kandel ascent 13 km away
        List<Track> rows = rows(list);
        // The seed holds two trekking tracks near the city, and only the one inside the 5 km
        // radius may appear. The header 1 to n of n shows every row fits on the first page.
        assertEquals(Arrays.asList("tkrosskopf"), seedTracks(rows));
        assertEquals(header(1, rows.size(), rows.size()), text(list, R.id.trackSearchInfo));

        // The same form is reused. The unknown city makes the shadow geocoder return nothing, so a
        // toast is shown and no activity starts; the earlier list start was already consumed by
        // search.
        type(form, R.id.city, "Atlantis");
        form.findViewById(R.id.btn_search_track).performClick();
        String notFound = form.getString(R.string.search_error_address_not_found);
        AppTestSupport.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void searchByTypeAroundTheCurrentPositionUsesTheDeviceLocation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The fix needs the location permission, a current timestamp so it is not treated as
        // stale, and a wait until the application has stored it. No city is typed, so the search
        // has to fall back on that stored position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location kandel = new Location(LocationManager.GPS_PROVIDER);
        kandel.setLatitude(48.07);
        kandel.setLongitude(7.99);
        kandel.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(kandel);
        AppTestSupport.waitFor(() -> GPSiesdroidApplication.ref().getLastLocation() != null);
        RentaVanMainDrawerActivity form = openSearch();
        check(form, form.getString(TrackType.TREKKING.getStringResource()));
        select(form, R.id.track_search_radius, "5 km");

        assertEquals(Arrays.asList("tkkandel"), seedTracks(rows(list(search(form)))));
    }

    @Test
    public void eachCriterionAddsItsQueryAndResetRestoresTheForm() throws Exception {
        // Logging in fills the user field when the only-my-tracks box is checked, and adds the
        // login hash to the query.
        logInPager();
        RentaVanMainDrawerActivity form = openSearch();
        type(form, R.id.track_name, " Rosskopf tower ");
        check(form, form.getString(R.string.lbl_only_my_tracks));
        assertEquals(PAGER, text(form, R.id.track_user));
        ((SeekBar) form.findViewById(R.id.track_length)).setProgress(20);
        assertEquals("20 km", text(form, R.id.track_length_info));
        // These labels expand collapsed form sections; the boxes and spinners inside are clicked
        // only after the sections are shown, and reset collapses them again.
        form.findViewById(R.id.track_more_lbl).performClick();
        select(form, R.id.track_search_height_spinner, "1000 m");
        select(form, R.id.track_search_ascent_spinner, "500 m");
        select(form, R.id.track_search_descent_spinner, "5000 m");
        // The round-course choice is expected to send property=1.
        form.findViewById(R.id.radioRoundcourse).performClick();
        for (int label : new int[] {R.id.track_properties_lbl, R.id.track_terrain_type_lbl, R.id.track_roadbed_lbl,
                R.id.track_characters_lbl, R.id.track_official_lbl}) {
            form.findViewById(label).performClick();
        }
        check(form, form.getString(TrackAttribute.SIGNPOSTED.getStringResource()));
        check(form, form.getString(TrackRoad.PATH.getStringResource()));
        check(form, form.getString(TrackRoadbed.SOFT.getStringResource()));
        check(form, form.getString(TrackCharacter.HILLY.getStringResource()));
        check(form, form.getString(TrackClassification.TREKKING_CLASSIFICATION.getStringResource()));
        check(form, form.getString(TrackType.TREKKING.getStringResource()));
        check(form, form.getString(TrackType.WALKING.getStringResource()));
        ((CheckBox) form.findViewById(R.id.area)).setChecked(false);

        Intent intent = search(form);
        assertTrue(intent.getStringExtra("extra_search_url").startsWith("&searchUsername="));
        assertEquals(Arrays.asList(PAGER), query(intent, "searchUsername"));
        assertEquals(Arrays.asList(pagerHash), query(intent, "authenticateHash"));
        // Leading and trailing spaces are gone, and the inner space arrives as a plus.
        assertEquals(Arrays.asList("Rosskopf+tower"), query(intent, "searchText")); // sent encoded
        assertEquals(Arrays.asList(), query(intent, "maxLength")); // length goes with the area only
        assertEquals(Arrays.asList("1000"), query(intent, "maxHeight"));
        // A single spinner choice becomes a band: 500 m is expected to send 250 to 500. The
        // largest descent choice, 5000 m, is expected to send 5000 to 50000.
        assertEquals(Arrays.asList("250", "500"), Arrays.asList(query(intent, "minTotalAscent").get(0),
                query(intent, "maxTotalAscent").get(0)));
        assertEquals(Arrays.asList("5000", "50000"), Arrays.asList(query(intent, "minTotalDescent").get(0),
                query(intent, "maxTotalDescent").get(0)));
        assertEquals(Arrays.asList("1"), query(intent, "property"));
        assertEquals(Arrays.asList("trekking", "walking"), query(intent, "trackTypes"));
        assertEquals(Arrays.asList("signposted"), query(intent, "trackAttributes"));
        assertEquals(Arrays.asList("path"), query(intent, "trackRoads"));
        assertEquals(Arrays.asList("soft"), query(intent, "trackRoadbeds"));
        assertEquals(Arrays.asList("hilly"), query(intent, "trackCharacters"));
        assertEquals(Arrays.asList("trekkingClassification"), query(intent, "trackClassifications"));

        // with the area on, the length bound and the box of the position go in
        ((CheckBox) form.findViewById(R.id.area)).setChecked(true);
        type(form, R.id.city, "Freiburg");
        intent = search(form);
        assertEquals(Arrays.asList("15"), query(intent, "minLength"));
        assertEquals(Arrays.asList("25"), query(intent, "maxLength"));
        // With the area on, the query begins with a comma-separated box before the first "&". The
        // assertions fix its order as west, north, east, south around the geocoded point at 7.85
        // east and 47.995 north.
        String[] box = intent.getStringExtra("extra_search_url").split("&")[0].split(",");
        assertEquals(4, box.length);
        assertTrue(Double.parseDouble(box[0]) < 7.85 && Double.parseDouble(box[2]) > 7.85);
        assertTrue(Double.parseDouble(box[1]) > 47.995 && Double.parseDouble(box[3]) < 47.995);

        // Reset runs on the UI thread and is idled before the fields are read back.
        form.findViewById(R.id.btn_search_reset).performClick();
        idle();
        assertEquals("", text(form, R.id.track_name));
        assertEquals("", text(form, R.id.track_user));
        assertFalse(((CheckBox) form.findViewById(R.id.tracks_from_me)).isChecked());
        assertEquals(form.getString(R.string.fragment_search_any_lbl), text(form, R.id.track_length_info));
        assertEquals(View.GONE, form.findViewById(R.id.track_search_properties).getVisibility());
    }

    // ---- the result list

    @Test
    public void resultListOpensDetailsMapAndShareAndHandsTheSearchToTheMap() throws Exception {
        RentaVanMainDrawerActivity form = openSearch();
        ((CheckBox) form.findViewById(R.id.area)).setChecked(false);
        // Restricting by one seed user makes the whole result that user's three tracks, in the
        // server's order, and fits it on a single page, so both paging buttons are disabled.
        type(form, R.id.track_user, "anna");
        TrackSearchResultListActivity list = list(search(form));
        assertEquals(Arrays.asList("tkkandel", "bkdreisam", "mtbschau"), seedTracks(rows(list)));
        assertEquals(header(1, 3, 3), text(list, R.id.trackSearchInfo));
        assertFalse(list.findViewById(R.id.paging_prev).isEnabled());
        assertFalse(list.findViewById(R.id.paging_next).isEnabled());

        ListView view = list.findViewById(R.id.search_result);
        // One header view precedes the rows, so position 1 is the first track and position 2 the
        // second.
        shadowOf(view).performItemClick(1);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(TrackDetailsTextActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("tkkandel", details.getStringExtra("fileId"));

        // long press on the second track: details, map, share
        Intent[] opened = new Intent[3];
        // Each pass long-presses the second track and picks one dialog entry, in the order
        // details, map, share. The idle lets the chosen action start its activity before that
        // start is taken from the queue.
        for (int action = 0; action < 3; action++) {
            view.getOnItemLongClickListener().onItemLongClick(view, null, 2, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog.getListView()).performItemClick(action);
            idle();
            opened[action] = shadowOf(list).getNextStartedActivity();
        }
        assertEquals(TrackDetailsTextActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("bkdreisam", opened[0].getStringExtra("fileId"));
        assertEquals(TrackDetailsMapActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals("bkdreisam", opened[1].getStringExtra("track_id"));
        // Sharing goes through the system chooser, so only the action is checked.
        assertEquals(Intent.ACTION_CHOOSER, opened[2].getAction());

        shadowOf(list).clickMenuItem(R.id.action_map);
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(TrackSearchResultMapActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the search without a page parameter; the page and the total count
        // travel as separate extras.
        assertFalse(map.getStringExtra("extra_search_url").contains("resultPage"));
        assertEquals(1, map.getIntExtra("extra_search_page", 0));
        assertEquals(3, map.getIntExtra("extra_search_result_count", 0));
    }

    @Test
    public void aUsersTracksListShowsTheFilterAndNothingFoundClosesTheList() throws Exception {
        // A list can also be started directly with a user filter; the filter extra appears as the
        // action bar subtitle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackSearchResultListActivity.class)
                .putExtra("extra_search_url", "&searchUsername=carla&limit=15&countTracks=true")
                .putExtra("extra_search_filter", "Tracks from carla");
        TrackSearchResultListActivity list = list(intent);
        assertEquals("Tracks from carla", String.valueOf(list.getSupportActionBar().getSubtitle()));
        assertEquals(Arrays.asList("rbschauins", "wkschloss", "jgseepark"), seedTracks(rows(list)));

        RentaVanMainDrawerActivity form = openSearch();
        ((CheckBox) form.findViewById(R.id.area)).setChecked(false);
        type(form, R.id.track_name, "no such track anywhere");
        // A search with no hits shows a dialog, and its negative button finishes the list.
        list = list(search(form));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void pagesOfMyTracksGoForwardAndBack() throws Exception {
        logInPager();
        RentaVanMainDrawerActivity form = openSearch();
        check(form, form.getString(R.string.lbl_only_my_tracks));
        ((CheckBox) form.findViewById(R.id.area)).setChecked(false);
        TrackSearchResultListActivity list = list(search(form));
        List<String> first = names(rows(list));
        // A page holds 15 rows, so the 17 tracks of the paging user fill the first page and leave
        // 2 for the next.
        assertEquals(15, first.size());
        assertEquals(header(1, 15, 17), text(list, R.id.trackSearchInfo));
        assertFalse(list.findViewById(R.id.paging_prev).isEnabled());

        list.findViewById(R.id.paging_next).performClick();
        waitLoaded(list);
        Set<String> all = new HashSet<String>(first);
        all.addAll(names(rows(list)));
        assertEquals(2, rows(list).size());
        // The set of names reaches 17 only if the two pages share no track and together hold all
        // uploads.
        assertEquals(PAGER_TRACKS, all.size());
        assertEquals(header(16, 17, 17), text(list, R.id.trackSearchInfo));
        assertTrue(list.findViewById(R.id.paging_prev).isEnabled());
        assertFalse(list.findViewById(R.id.paging_next).isEnabled());

        list.findViewById(R.id.paging_prev).performClick();
        waitLoaded(list);
        // Going back reloads the first page with the same tracks in the same order.
        assertEquals(first, names(rows(list)));
        assertEquals(header(1, 15, 17), text(list, R.id.trackSearchInfo));
        assertFalse(list.findViewById(R.id.paging_prev).isEnabled());
        assertTrue(list.findViewById(R.id.paging_next).isEnabled());
    }

    /**
     * Track names are unique for the paging user's uploads, which is what makes the set of names a
     * fair count of tracks.
     */
    private static List<String> names(List<Track> tracks) {
        List<String> names = new ArrayList<String>();
        for (Track track : tracks) {
            names.add(track.getTrackName());
        }
        return names;
    }

    // ---- the result map

    @Test
    public void resultMapShowsThePageSelectsATrackAndHandsItsPageBack() throws Exception {
        logInPager();
        RentaVanMainDrawerActivity form = openSearch();
        check(form, form.getString(R.string.lbl_only_my_tracks));
        ((CheckBox) form.findViewById(R.id.area)).setChecked(false);
        TrackSearchResultListActivity list = list(search(form));
        shadowOf(list).clickMenuItem(R.id.action_map);
        // The map is started for a result, which the list later receives to follow the page the
        // map ended on.
        Intent toMap = shadowOf(list).getNextStartedActivityForResult().intent;

        TrackSearchResultMapActivity screen =
                Robolectric.buildActivity(TrackSearchResultMapActivity.class, toMap).setup().get();
        GoogleMap map = map(screen);
        // Only the current page is drawn, one marker per track, and the camera centres on the box
        // around those markers.
        assertEquals(15, map.getMarkers().size());
        LatLngBounds.Builder page = LatLngBounds.builder();
        for (Marker each : map.getMarkers()) {
            page.include(each.getPosition());
        }
        assertEquals(page.build().getCenter().latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(header(1, 15, 17), String.valueOf(screen.getSupportActionBar().getSubtitle()));

        Track first = rows(list).get(0);
        Marker marker = map.getMarkers().get(0);
        // Marker titles hold file ids and follow the list's row order.
        assertEquals(first.getFileId(), marker.getTitle());
        // another track is tapped first; its line is still loading when the first track is tapped
        map.performMarkerClick(map.getMarkers().get(1));
        map.performMarkerClick(marker);
        assertEquals(first.getTrackName(), text(map.getInfoWindow(), R.id.track_trackName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.single_track_options).getVisibility());
        AppTestSupport.waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 2
                && map.getPolylines().get(0).getPoints().get(0).equals(marker.getPosition()));

        screen.findViewById(R.id.track_details_map_add_to_favorite_icon_btn).performClick();
        // Polls because the favourite is written asynchronously; the track is looked up on the
        // screen by the marker's file id.
        AppTestSupport.waitFor(() -> GPSiesdroidApplication.ref().getDatabaseService().isTrackFavorite(
                screen.getTrack(marker.getTitle())));

        // Route-only mode keeps just the selected track's marker and puts its name in the title;
        // home leaves that mode and restores the whole page instead of closing the screen.
        screen.findViewById(R.id.track_details_route_only_btn).performClick();
        idle();
        assertEquals(1, map.getMarkers().size());
        assertEquals(first.getTrackName(), String.valueOf(screen.getSupportActionBar().getTitle()));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertEquals(15, map.getMarkers().size());

        // Paging on the map loads the second page: 2 markers and the header 16 to 17 of 17. In
        // list mode, home finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_paging_next));
        waitLoaded(screen);
        assertEquals(2, map.getMarkers().size());
        assertEquals(header(16, 17, 17), String.valueOf(screen.getSupportActionBar().getSubtitle()));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());

        // Feeding the map's result back makes the list load the page the map was showing, so the
        // list ends on the second page as well.
        shadowOf(list).receiveResult(toMap, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitLoaded(list);
        assertEquals(2, rows(list).size());
        assertEquals(header(16, 17, 17), text(list, R.id.trackSearchInfo));
    }
}
