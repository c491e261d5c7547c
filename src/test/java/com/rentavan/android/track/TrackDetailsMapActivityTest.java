/*
 * Opens TrackDetailsMapActivity in the three ways it is entered: from the details screen, from a
 * server file id, and from a recorded track's local row id. Each test checks the markers, lines,
 * camera and title. show builds the activity and waits until its map is ready, since every
 * assertion reads that map. waitForPoints then waits for the first and last polylines, because the
 * lines arrive after the map does. The last test writes map preferences before the map is shown
 * and changes them across a pause and resume. It then checks the follow button and the location
 * dialog.
 */
package com.rentavan.android.track;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Track;
import com.rentavan.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.rentavan.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map of one track in its three entry forms, and the map settings every map applies.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDetailsMapActivityTest {

    /** The two lines of the Kandel seed track. */
    private static final List<LatLng> KANDEL_DAY_ONE = Arrays.asList(new LatLng(48.0930, 7.9620),
            new LatLng(48.0872, 7.9735), new LatLng(48.0810, 7.9850), new LatLng(48.0755, 7.9940));
    /**
     * The second line starts at the last point of the first, so the two lines join.
     */
    private static final List<LatLng> KANDEL_DAY_TWO = Arrays.asList(new LatLng(48.0755, 7.9940),
            new LatLng(48.0702, 8.0021), new LatLng(48.0661, 8.0090), new LatLng(48.0630, 8.0130));

    private GPSiesdroidApplication app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AppTestSupport.placeDevice(48.0040, 7.8170);
        // The application is the one Robolectric creates for the test; its content resolver,
        // preferences and database service are used below.
        app = GPSiesdroidApplication.ref();
    }

    private static ActivityController<TrackDetailsMapActivity> show(Intent intent) {
        ActivityController<TrackDetailsMapActivity> controller =
                Robolectric.buildActivity(TrackDetailsMapActivity.class, intent).setup();
        // getMap returns null until the map is ready, so callers can read it directly once show
        // returns.
        waitFor(() -> controller.get().getMap() != null);
        return controller;
    }

    private Intent mapOf(String trackId) {
        return new Intent(app, TrackDetailsMapActivity.class).putExtra(TrackDetailsMapActivity.EXTRA_TRACK_ID, trackId);
    }

    private static void waitForPoints(GoogleMap map, List<LatLng> first, List<LatLng> last) {
        // Only the first and last lines are compared, so for a track of one line both arguments
        // are the same list.
        waitFor(() -> map.getPolylines().size() > 0 && map.getPolylines().get(0).getPoints().equals(first)
                && map.getPolylines().get(map.getPolylines().size() - 1).getPoints().equals(last));
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // Coordinates computed from bounds are compared with a tolerance of 1e-9 degrees rather
        // than exactly.
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    @Test
    public void aTrackFromTheDetailsShowsMarkerInfoWindowAndTheServersLinesAndZoomsToThem() {
        TrackDetailsTextActivity details = TrackDetailsTextActivityTest.open("tkkandel", "Kandel ascent from Waldkirch");
        shadowOf(details).clickMenuItem(R.id.action_map);
        // The map menu item starts the map activity, and the intent it started is built into a
        // real activity here.
        TrackDetailsMapActivity activity = show(shadowOf(details).getNextStartedActivity()).get();
        GoogleMap map = activity.getMap();

        // The single marker sits on the first point of the first line and carries the file id as
        // its title, while the info window shows the track name.
        Marker marker = map.getMarkers().get(0);
        assertEquals("tkkandel", marker.getTitle());
        assertEquals(new LatLng(48.0930, 7.9620), marker.getPosition());
        assertEquals("Kandel ascent from Waldkirch",
                ((TextView) map.getInfoWindow().findViewById(R.id.track_trackName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.single_track_options).getVisibility());
        waitForPoints(map, KANDEL_DAY_ONE, KANDEL_DAY_TWO);
        assertEquals(2, map.getPolylines().size());

        activity.findViewById(R.id.track_details_zoom_icon_btn).performClick();
        // Zoom centres on the bounds of both lines. Latitudes span 48.0630 to 48.0930 and
        // longitudes 7.9620 to 8.0130, so the centre is (48.0780, 7.9875).
        assertNear(new LatLng(48.0780, 7.9875), map.getCameraPosition().target);

        shadowOf(activity).clickMenuItem(R.id.action_text_details);
        // Opened from the details screen, the text-details item finishes the map and goes back to
        // that screen rather than starting a new one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aServerFileIdIsLoadedAndALoggedInUserMarksItAsFavourite() throws Exception {
        // A logged-in user is needed for the favourite button to be shown.
        TrackDetailsTextActivityTest.logIn("DetailsMapTest_fav");
        TrackDetailsMapActivity activity = show(mapOf("rbkirchz")).get();
        GoogleMap map = activity.getMap();
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Kirchzarten loop", activity.getTitle().toString());
        // rbkirchz comes from the server as one line of eight points.
        waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 8);
        shadowOf(activity).clickMenuItem(R.id.action_text_details);
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals("rbkirchz", text.getStringExtra(TrackDetailsTextActivity.EXTRA_FILE_ID));
        // Opened by file id, the map starts the text screen instead of finishing, and the extra
        // tells that screen it came from another detail view.
        assertTrue(text.getBooleanExtra(TrackDetailsTextActivity.EXTRA_FROM_OTHER_DETAIL_VIEW, false));

        ImageButton heart = activity.findViewById(R.id.track_details_map_add_to_favorite_icon_btn);
        assertEquals(View.VISIBLE, heart.getVisibility());
        // The Track is built with the same name and file id only to query the database.
        Track track = new Track("Kirchzarten loop");
        track.setFileId("rbkirchz");
        heart.performClick();
        // The drawable changes as soon as the click is handled, before the database holds the
        // favourite, which is why the database is polled afterwards.
        assertEquals(R.drawable.gpsiestheme_ab_item_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor(() -> app.getDatabaseService().isTrackFavorite(track));
        heart.performClick();
        waitFor(() -> !app.getDatabaseService().isTrackFavorite(track));
    }

    @Test
    public void aRecordedTrackShowsItsLocalPointsUnderItsName() {
        // A recorded track is written through the content provider: first its row, then each point
        // under the row's uri with geoposition appended.
        ContentValues values = new ContentValues();
        values.put("name", "Evening ride");
        values.put("created_at", System.currentTimeMillis());
        Uri recorded = app.getContentResolver().insert(TrackProvider.TRACK_URI, values);
        List<LatLng> points = Arrays.asList(new LatLng(48.00, 7.80), new LatLng(48.01, 7.81), new LatLng(48.02, 7.80));
        for (LatLng point : points) {
            ContentValues gps = new ContentValues();
            gps.put("latitude", point.latitude);
            gps.put("longitude", point.longitude);
            app.getContentResolver().insert(Uri.withAppendedPath(recorded, "geoposition"), gps);
        }

        // The last path segment of the inserted uri is the local row id, passed as the track id,
        // with the name as a separate extra.
        TrackDetailsMapActivity activity = show(mapOf(recorded.getLastPathSegment())
                .putExtra(TrackDetailsMapActivity.EXTRA_TRACK_NAME, "Evening ride")).get();
        GoogleMap map = activity.getMap();
        waitForPoints(map, points, points);
        assertEquals("Evening ride", activity.getTitle().toString());
        // The title is taken from the name extra, and no marker is drawn for a recorded track.
        assertTrue(map.getMarkers().isEmpty());
        // The camera centres on the points' bounds: latitudes 48.00 to 48.02 and longitudes 7.80
        // to 7.81 give (48.01, 7.805).
        assertNear(new LatLng(48.01, 7.805), map.getCameraPosition().target);
    }

    @Test
    public void mapTypeOverlaysCopyrightFollowModeAndMyLocationFollowThePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes the preferences synchronously, so the activity already reads them when it
        // is built.
        prefs.edit().putString("pref_map_type", "cycle")
                .putStringSet("pref_map_overlay", new HashSet<String>(Arrays.asList("WaymarkedTrails", "OpenSeaMap")))
                .commit();
        ActivityController<TrackDetailsMapActivity> controller = show(mapOf("jgseepark"));
        TrackDetailsMapActivity activity = controller.get();
        GoogleMap map = activity.getMap();
        waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() > 1);
        // With the cycle map type, the base map is switched off and the map is drawn by tile
        // overlays: three of them for the two overlays chosen.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(3, map.getTileOverlays().size());
        assertEquals("© OpenStreetMap-Contributors", TrackDetailsTextActivityTest.text(activity, R.id.copyright));
        Polyline line = map.getPolylines().get(0);
        // The line colour depends on the map type and is checked again after the switch below.
        assertEquals(Color.argb(126, 0, 0, 0), line.getColor());

        prefs.edit().putString("pref_map_type", "google.terrain").remove("pref_map_overlay").commit();
        // Pausing and resuming makes the activity apply the changed preferences to the same map
        // and line objects checked afterwards.
        controller.pause().resume();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals("", TrackDetailsTextActivityTest.text(activity, R.id.copyright));
        assertEquals(Color.argb(126, 0, 51, 255), line.getColor());

        // The follow button needs a known location, which comes from the device placed in setUp.
        waitFor(() -> app.getLastLocation() != null);
        View follow = activity.findViewById(R.id.map_follow_btn);
        // Following hides the button and moves the camera onto the device position.
        follow.performClick();
        assertEquals(View.GONE, follow.getVisibility());
        assertNear(new LatLng(48.0040, 7.8170), map.getCameraPosition().target);
        long t = SystemClock.uptimeMillis();
        // A drag on the touch layer, made of a down event and then a move batched from x 10 across
        // to x 300, leaves follow mode and shows the button again.
        MotionEvent drag = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.findViewById(R.id.map_touch_listener).dispatchTouchEvent(drag);
        drag = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 10, 0);
        drag.addBatch(t + 20, 300, 10, 1, 1, 0);
        activity.findViewById(R.id.map_touch_listener).dispatchTouchEvent(drag);
        assertEquals(View.VISIBLE, follow.getVisibility());

        // With GPS enabled, the my-location button shows no dialog; once GPS is disabled in the
        // shadow location manager, the same click shows one.
        map.performMyLocationButtonClick();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.performMyLocationButtonClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
