/*
 * Records tracks on the tracking screen under Robolectric and checks what is stored and shown. The
 * shadows answer the location manager's satellite status and the geocoder with values the tests
 * set. walkTo simulates a position and then runs by hand the recording and live services that the
 * app started in reaction to it. trackingActionsDone drains the serial executor that start, pause,
 * stop and delete use. The other static helpers build fixes, read the newest track and its points
 * through the provider, and compute the expected walk length. EditTrackTest reuses these helpers,
 * so device() must run first in every test that uses them.
 */
package com.rentavan.android.tracking;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.RentaVanMainDrawerActivity;
import com.rentavan.android.RentaVanNotification;
import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a track on TrackingActivity: positions from the location manager reach TrackRecordingService through the
 * fused location stand-in, are stored and shown; stop simplifies and names the track and opens the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordTrackTest.WalkGeocoder.class, RecordTrackTest.Satellites.class})
public class RecordTrackTest {

    /**
     * The device's satellites in view. The host's platform (SDK 35) blocks getGpsStatus and, allowed, would know
     * satellites only through a status listener the app never adds; the app targets 29, where a device answers it.
     */
    @Implements(LocationManager.class)
    public static class Satellites extends ShadowLocationManager {
        /**
         * Number of satellites reported. device() sets it to 8, and a test sets it to 0 to make
         * start refuse.
         */
        static int inView;

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // Each satellite is a GPS one numbered from 1 and flagged with ephemeris, almanac and
            // use in the fix. With inView at 0 the status is empty.
            GnssStatus.Builder gnss = new GnssStatus.Builder();
            for (int i = 1; i <= inView; i++) {
                gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
            }
            return GpsStatus.create(gnss.build(), 0);
        }
    }

    /** The device's geocoder: answers every position with the address the test sets. */
    @Implements(Geocoder.class)
    public static class WalkGeocoder {
        /**
         * Shared by every test and reset to empty in device(). It may be set to null to mimic a
         * geocoder without a backend.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The same list is returned whatever the position, so the track name depends only on
            // what the test set.
            return addresses;
        }
    }

    // Starting point; every fix adds one WALK offset, given as north then east in degrees, to
    // these coordinates.
    static final double START_LAT = 47.9950;
    static final double START_LON = 7.8500;
    /** a staircase: 0.0002 degrees north (22.24 m), then 0.0003 east (22.32 m), three times; every point a corner */
    static final double[][] WALK = {{0, 0}, {0.0002, 0}, {0.0002, 0.0003}, {0.0004, 0.0003}, {0.0004, 0.0006},
            {0.0006, 0.0006}, {0.0006, 0.0009}};

    static final String LIVE_USER = "RecordTrackTest_live";
    // What walkTo returns when only the recording service ran, that is, when live tracking is off.
    static final List<String> RECORDED = Collections.singletonList("TrackRecordingService");
    // Simulated elapsed time in ms. It is never reset, so fixes stay 10 s apart and increasing
    // across tests.
    private static long clock;

    // Set by device(), then read by these tests and, through static import, by EditTrackTest.
    static Application app;
    static LocationManager locationManager;

    /** The device: location permitted, GPS on with satellites in view, no address known; the server runs. */
    @Before
    public void setUp() throws Exception {
        device();
    }

    static void device() throws Exception {
        // The server must run before any registration, login, upload or live send.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Reset here because the geocoder shadow's field is static and a previous test may have
        // left an address or null in it.
        WalkGeocoder.addresses = Collections.emptyList();
        Satellites.inView = 8;
    }

    static Location fix(double lat, double lon, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // A negative speed leaves the speed unset, so the fix has no speed; one test checks that
        // such a fix counts as moving.
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        // Wall time is the real clock, while elapsed realtime advances 10 s per fix, for example
        // 10 000 ms becomes 10 000 000 000 ns.
        clock += 10000;
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(clock * 1000000L);
        return location;
    }

    static void idle() {
        // Advances the main looper by 100 ms so that posted work and short delays run before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The next started service of that class; others started before it are passed over. */
    static Intent startedService(Application app, Class<?> service) {
        // Consumes the started-service queue up to and including the first match; non-matching
        // intents are dropped and cannot be read again. Returns null when none matches.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The device reports a position: the services the fused location stand-in started with it run (the host's part)
     * and the recording's database write ends. Returns the names of the services that ran.
     */
    static List<String> walkTo(Location location) throws Exception {
        // The simulated position reaches the app's location listener, and idling lets the service
        // starts it causes be queued.
        shadowOf(locationManager).simulateLocation(location);
        idle();
        List<String> ran = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getShortClassName();
            // Only the recording and live services are run; any other started service is skipped
            // without being built.
            android.app.Service service = name.endsWith(".TrackRecordingService")
                    ? Robolectric.buildService(TrackRecordingService.class, intent).create().startCommand(0, 1).get()
                    : name.endsWith(".LiveTrackingService")
                    ? Robolectric.buildService(LiveTrackingService.class, intent).create().startCommand(0, 1).get() : null;
            if (service != null) {
                // Each service stops itself when its work is done, so waiting for that makes its
                // effect visible before the next intent is handled.
                AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
                ran.add(service.getClass().getSimpleName());
            }
        }
        ((ExecutorService) GPSiesdroidApplication.ref().getSqlExecuter()).submit(() -> { }).get();
        idle();
        return ran;
    }

    /** Waits until the tracking actions asked for so far (TrackingService, one at a time) have run. */
    static void trackingActionsDone() throws Exception {
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this no-op task
        // finishing means every earlier action has finished.
        java.util.concurrent.FutureTask<Void> done = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done);
        AppTestSupport.waitFor(done::isDone);
        idle();
    }

    /** Opens the record screen from the main drawer. */
    static TrackingActivity openFromDrawer() throws Exception {
        // Goes through the real drawer menu and asserts that it starts the tracking screen, then
        // builds that screen from the very intent it sent.
        RentaVanMainDrawerActivity main = Robolectric.buildActivity(RentaVanMainDrawerActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.navigation_drawer);
        drawer.getMenu().performIdentifierAction(R.id.nav_tracking, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), intent.getComponent().getClassName());
        TrackingActivity activity = Robolectric.buildActivity(TrackingActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks start and confirms the once-per-process dialog of Android O if it shows; waits until recording runs. */
    static void start(TrackingActivity activity) throws Exception {
        // Start may show a confirmation dialog only once per process, so the positive button is
        // clicked only if the latest dialog is a showing AlertDialog.
        activity.findViewById(R.id.btn_tracking_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        trackingActionsDone();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Returns null when the latest dialog is no longer showing, so a dismissed dialog never yields
    // a message.
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** the newest track row, read through the app's provider */
    static ContentValues lastTrack(Context context) {
        // Fails the test if no track exists; otherwise the first row of the last-track query is
        // copied into ContentValues.
        try (Cursor c = context.getContentResolver().query(TrackProvider.TRACK_LAST_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    static List<LatLng> storedPoints(Context context) {
        List<LatLng> points = new ArrayList<>();
        // The points of the newest track, in the provider's order, as latitude and longitude pairs
        // compared with walkPoints.
        try (Cursor c = context.getContentResolver().query(TrackProvider.GEOPOSITION_TRACK_LAST_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                points.add(new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude"))));
            }
        }
        return points;
    }

    // The first count points of WALK as absolute positions, for example count 2 gives the start
    // and the point 0.0002 degrees north of it.
    static List<LatLng> walkPoints(int count) {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            points.add(new LatLng(START_LAT + WALK[i][0], START_LON + WALK[i][1]));
        }
        return points;
    }

    /** the walk's length on the sphere of 6371 km the app measures on: legs north and east */
    static double walkMeters(int count) {
        // North legs use metres per degree on the 6371 km sphere, about 111 195 m. East legs are
        // scaled by the cosine of the end point's latitude, so 0.0003 degrees at about 47.9952
        // gives 33.36 × 0.669 ≈ 22.32 m.
        double perDegree = 6371000 * Math.PI / 180;
        double meters = 0;
        for (int i = 1; i < count; i++) {
            meters += Math.abs(WALK[i][0] - WALK[i - 1][0]) * perDegree
                    + Math.abs(WALK[i][1] - WALK[i - 1][1]) * perDegree * Math.cos(Math.toRadians(START_LAT + WALK[i][0]));
        }
        return meters;
    }

    static Address address(String street, String number) {
        // Street and number are the thoroughfare and feature name, which the app joins with a
        // space, or uses the street alone when the number is empty, to name the track.
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare(street);
        address.setFeatureName(number);
        return address;
    }

    /** Records the walk's first points under that address and stops; returns the start of the edit screen. */
    static Intent recordWalk(int points, String street, String number) throws Exception {
        // The address is set before recording, because the name is looked up for the recorded
        // positions.
        WalkGeocoder.addresses = Collections.singletonList(address(street, number));
        TrackingActivity activity = openFromDrawer();
        start(activity);
        for (int i = 0; i < points; i++) {
            walkTo(fix(START_LAT + WALK[i][0], START_LON + WALK[i][1], 5, 1.5f));
        }
        // Stop is followed by draining the tracking actions, so the edit intent is already queued
        // on the application when it is taken.
        activity.findViewById(R.id.btn_tracking_stop).performClick();
        trackingActionsDone();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aWalkIsRecordedFromTheDrawerAndStopsIntoTheEditScreen() throws Exception {
        TrackingActivity activity = openFromDrawer();

        // no GPS, then no satellites: a dialog each, and nothing starts
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, start shows a dialog and nothing is recorded; the no-satellite case below
        // does the same.
        activity.findViewById(R.id.btn_tracking_start).performClick();
        assertEquals(app.getString(R.string.noGpsActive), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Satellites.inView = 0;
        activity.findViewById(R.id.btn_tracking_start).performClick();
        assertEquals(app.getString(R.string.noGpsSatellites), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // After both refusals the start button still shows, so recording never began.
        assertTrue(activity.findViewById(R.id.btn_tracking_start).isShown());

        // started: the notification through the foreground service, the toast, stop and pause instead of start
        Satellites.inView = 8;
        WalkGeocoder.addresses = Collections.singletonList(address("Kaiser-Joseph-Strasse", "12"));
        start(activity);
        assertEquals(app.getString(R.string.tracking_started), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_tracking_stop).isShown());
        // The foreground service is built by hand from the intent it was started with, so that its
        // notification can be read.
        Intent foreground = startedService(app, TrackRecordingServiceGPS.class);
        TrackRecordingServiceGPS gps = Robolectric.buildService(TrackRecordingServiceGPS.class, foreground)
                .create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.tracking_notification_content),
                shadowOf(shadowOf(gps).getLastForegroundNotification()).getContentText());

        // the walk: each position stored, the distance and the polyline on screen
        int last = WALK.length - 1;
        // The last point is held back so that it can be recorded after the screen is left. Each
        // step checks the stored points, the polyline and the length with two decimals.
        for (int i = 0; i < last; i++) {
            assertEquals(RECORDED, walkTo(fix(START_LAT + WALK[i][0], START_LON + WALK[i][1], 5, 1.5f)));
            assertEquals(walkPoints(i + 1), storedPoints(app));
            assertEquals(walkPoints(i + 1), activity.getPolyline().getPoints());
            assertEquals(meters(walkMeters(i + 1)), text(activity, R.id.length_km));
        }
        // Speed shows km/h from the last fix: 1.5 m/s × 3.6 = 5.4.
        assertEquals("5.4", text(activity, R.id.track_speed));

        // back to the drawer: recording goes on, and the screen shows it all when opened again
        activity.onBackPressed();
        assertEquals(RentaVanMainDrawerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The screen is gone, yet the fix is still recorded, so recording does not depend on the
        // activity.
        assertEquals(RECORDED, walkTo(fix(START_LAT + WALK[last][0], START_LON + WALK[last][1], 5, 1.5f)));
        activity = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        TrackingActivity back = activity;
        // A new screen loads the stored points in the background, so the test waits until all
        // seven are on the polyline.
        AppTestSupport.waitFor(() -> back.getPolyline() != null && back.getPolyline().getPoints().size() == WALK.length);
        assertEquals(walkPoints(WALK.length), activity.getPolyline().getPoints());
        assertTrue(activity.findViewById(R.id.btn_tracking_stop).isShown());

        // stop: the track is saved under the start's address and opens in the edit screen
        activity.findViewById(R.id.btn_tracking_stop).performClick();
        trackingActionsDone();
        assertTrue(activity.findViewById(R.id.btn_tracking_start).isShown());
        // Stop clears the polyline and restores the start button.
        assertTrue(activity.getPolyline().getPoints().isEmpty());
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(TrackEditDetailsActivity.class.getName(), edit.getComponent().getClassName());
        ContentValues track = lastTrack(app);
        assertEquals("Kaiser-Joseph-Strasse 12", track.getAsString("name"));
        assertEquals("true", track.getAsString("saved"));
        // Every point of the staircase is a corner, so stop keeps all seven. The length in km
        // matches walkMeters within 1 m.
        assertEquals(walkMeters(WALK.length) / 1000, track.getAsDouble("length"), 0.001);
        assertEquals(Integer.valueOf(WALK.length), track.getAsInteger("tracks_trackpoints"));
        assertEquals(walkPoints(WALK.length), storedPoints(app));
        TrackEditDetailsActivity editor = Robolectric.buildActivity(TrackEditDetailsActivity.class, edit).setup().get();
        idle();
        assertEquals("Kaiser-Joseph-Strasse 12", text(editor, R.id.edit_route_name));
        // Three north and three east legs give about 133.7 m, shown with one decimal as 0.1 km.
        assertEquals("0.1 km | " + WALK.length + " points", text(editor, R.id.track_quick_view_top));
    }

    // A fix due north of the start with accuracy 5 m, used by the filter, pause and memory tests.
    static Location north(double degrees, float speed) {
        return fix(START_LAT + degrees, START_LON, 5, speed);
    }

    // Km with two decimals and Locale.US, for example 44.48 m becomes "0.04", matching the
    // screen's text whatever the host locale.
    static String meters(double meters) {
        return String.format(Locale.US, "%.2f", meters / 1000);
    }

    @Test
    public void fixesAreStoredOnlyWhenAccurateMovingAndFiveMetresOnFromTheLast() throws Exception {
        TrackingActivity activity = openFromDrawer();
        start(activity);
        // Same metres per degree as walkMeters, about 111 195, so 0.00004 degrees is the 4.4 m
        // below.
        double perDegree = 6371000 * Math.PI / 180;

        walkTo(fix(START_LAT, START_LON, 25, 1.5f));    // accuracy worse than 20 m
        walkTo(north(0.0001, 1.5f));                     // the first good fix
        walkTo(north(0.00014, 1.5f));                    // 4.4 m on
        walkTo(north(0.0003, 0.05f));                    // 0.18 km/h: standing
        // Only the first good fix survives: the inaccurate, the too-close and the standing fixes
        // are dropped, and with one point the length is 0.
        assertEquals(walkPointsNorth(0.0001), storedPoints(app));
        assertEquals("0.00", text(activity, R.id.length_km));
        walkTo(north(0.0005, -1));                       // no speed counts as moving
        assertEquals(walkPointsNorth(0.0001, 0.0005), storedPoints(app));
        assertEquals(walkPointsNorth(0.0001, 0.0005), activity.getPolyline().getPoints());
        // The two stored points are 0.0004 degrees apart, about 44.48 m, shown as 0.04 km.
        assertEquals(meters(0.0004 * perDegree), text(activity, R.id.length_km));
    }

    static List<LatLng> walkPointsNorth(double... degrees) {
        List<LatLng> points = new ArrayList<>();
        for (double d : degrees) {
            points.add(new LatLng(START_LAT + d, START_LON));
        }
        return points;
    }

    @Test
    public void pauseTakesNoPositionsUntilResumedAndTheStatisticsGoOn() throws Exception {
        TrackingActivity activity = openFromDrawer();
        start(activity);
        // One 0.0002 degree leg, about 22.24 m, used for the length and average speed checks
        // below.
        double leg = 0.0002 * 6371000 * Math.PI / 180;
        walkTo(north(0, 1.5f));
        walkTo(north(0.0002, 1.5f));
        // the recording started ten minutes ago
        ContentValues started = new ContentValues();
        // Moving the start time back 600 s sets the elapsed time that the average speed divides
        // by.
        started.put("created_at", lastTrack(app).getAsLong("created_at") - 600000);
        app.getContentResolver().update(TrackProvider.TRACK_LAST_URI, started, null, null);

        activity.findViewById(R.id.btn_tracking_resume_pause).performClick();
        trackingActionsDone();
        assertEquals(app.getString(R.string.tracking_btnTrackingResume), text(activity, R.id.btn_tracking_resume_pause_txt));
        // The foreground service is started again with the pause notification as an extra, and
        // that notification's text is checked.
        Notification paused = startedService(app, TrackRecordingServiceGPS.class).getParcelableExtra("SP_NOTIFICATION");
        assertEquals(app.getString(R.string.tracking_notification_content_pause), shadowOf(paused).getContentText());
        // While paused, no service runs for a new fix, so walkTo returns an empty list.
        assertTrue(walkTo(north(0.0003, 1.5f)).isEmpty());

        activity.findViewById(R.id.btn_tracking_resume_pause).performClick();
        trackingActionsDone();
        assertEquals(RECORDED, walkTo(north(0.0004, 1.5f)));
        // The fix sent during the pause is missing; the points resume at 0.0004.
        assertEquals(walkPointsNorth(0, 0.0002, 0.0004), storedPoints(app));
        // Length is two legs, about 44.48 m, since the paused fix adds nothing.
        assertEquals(meters(2 * leg), text(activity, R.id.length_km));
        // 44.5 m in 600 s: 0.27 km/h on average; the last fix's 1.5 m/s is 5.4 km/h
        assertEquals(String.format(Locale.US, "%.1f", 2 * leg / 600 * 3.6), text(activity, R.id.track_average_speed));
        assertEquals("5.4", text(activity, R.id.track_speed));

        // as pace (min/km) when the settings ask for it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tracking_display", "pace").commit();
        activity = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        walkTo(north(0.0006, 1.5f));
        assertEquals(app.getString(R.string.tracking_pace), text(activity, R.id.speed_lbl));
        // Pace from the last fix: 1000 m / 1.5 m/s = 666.7 s per km, shown as minutes and seconds,
        // 11:06.
        assertEquals("11:06", text(activity, R.id.track_speed));
    }

    @Test
    public void stopDropsThePointsOfAStraightLegKeepsItsLengthAndWithoutAnAddressTheName() throws Exception {
        WalkGeocoder.addresses = null; // a geocoder without a backend answers null
        TrackingActivity activity = openFromDrawer();
        start(activity);
        // Five fixes due north, 0.0002 degrees apart, all on one straight line.
        for (int i = 0; i < 5; i++) {
            walkTo(north(0.0002 * i, 1.5f));
        }
        assertEquals(5, storedPoints(app).size());
        activity.findViewById(R.id.btn_tracking_stop).performClick();
        trackingActionsDone();
        // Stop drops the three middle points of the straight leg and keeps its two ends.
        assertEquals(walkPointsNorth(0, 0.0008), storedPoints(app));
        ContentValues track = lastTrack(app);
        // The length still covers the whole leg: 0.0008 degrees × 6371 km × π / 180 ≈ 0.08896 km.
        assertEquals(0.0008 * 6371 * Math.PI / 180, track.getAsDouble("length"), 1e-7);
        assertEquals(Integer.valueOf(2), track.getAsInteger("tracks_trackpoints"));
        // With the geocoder answering null, the track gets the default new-track name.
        assertEquals(app.getString(R.string.track_new_recorded), track.getAsString("name"));
    }

    @Test
    public void aResultWithoutAnAverageSpeedTravelsInAParcel() {
        TrackingResult result = new TrackingResult();
        result.setTrackLength(0.5);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The position is reset to 0 so that reading starts where writing began. The missing
        // average speed must come back as null, not as 0.
        parcel.setDataPosition(0);
        TrackingResult read = new TrackingResult(parcel);
        assertNull(read.getAvgSpeedInKmPerHour());
        assertEquals(0.5, read.getTrackLength(), 0);
    }

    static String get(String url) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body in one piece.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void liveTrackingSendsTheWalkToTheServerAndSharesItsLink() throws Exception {
        AppTestSupport.registerNewUser(LIVE_USER, "live-secret");
        TrackingActivity activity = openFromDrawer();
        start(activity);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        shadowOf(activity).clickMenuItem(R.id.action_live);
        // Live tracking needs a logged-in user, so the first click only shows an error toast.
        assertEquals(app.getString(R.string.tracking_live_error_not_logged_in), ShadowToast.getTextOfLatestToast());
        AppTestSupport.logIn(new Intent(app, LoginAccountActivity.class), LIVE_USER, "live-secret");

        shadowOf(activity).clickMenuItem(R.id.action_live);
        trackingActionsDone();
        assertEquals(app.getString(R.string.tracking_live_started), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.findItem(R.id.action_share).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share action starts a chooser; the SEND intent is taken from its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link is any https URL in the shared text that ends with the user name, and it is
        // fetched later as is.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("https://\\S+" + LIVE_USER)
                .matcher(share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());

        // each position of the walk is recorded and is the live position the shared link shows
        for (int i = 0; i < 3; i++) {
            // With live on, each fix runs the recording service first and then the live service,
            // and the link then shows that fix.
            assertEquals(Arrays.asList("TrackRecordingService", "LiveTrackingService"),
                    walkTo(fix(START_LAT + WALK[i][0], START_LON + WALK[i][1], 5, 1.5f)));
            String shown = get(link.group());
            assertTrue(shown, shown.contains("\"latitude\":\"" + (START_LAT + WALK[i][0]) + "\"")
                    && shown.contains("\"longitude\":\"" + (START_LON + WALK[i][1]) + "\""));
        }

        // not while paused; then switched off, the positions are only recorded
        activity.findViewById(R.id.btn_tracking_resume_pause).performClick();
        trackingActionsDone();
        // Live tracking cannot be switched on while paused, so the click is refused with an error
        // toast.
        shadowOf(activity).clickMenuItem(R.id.action_live);
        assertEquals(app.getString(R.string.tracking_live_error_tracking_not_started), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_tracking_resume_pause).performClick();
        trackingActionsDone();
        GPSiesdroidApplication.ref().getClient().disconnect(); // as after a process restart
        shadowOf(activity).clickMenuItem(R.id.action_live);
        trackingActionsDone();
        // After the disconnect the same menu item switches live off instead of on, and the share
        // item is hidden.
        assertEquals(app.getString(R.string.tracking_live_stopped), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        // After live is switched off, the next fix only runs the recording service.
        assertEquals(RECORDED, walkTo(fix(START_LAT + WALK[3][0], START_LON + WALK[3][1], 5, 1.5f)));
    }

    @Test
    public void lowBatteryNotifiesWithTheRecordScreen() {
        // The broadcast is handled on the main looper, so the test idles before reading the
        // notification.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(RentaVanNotification.LOW_BATTERY.getId());
        assertEquals(app.getString(R.string.battery_low_notification), shadowOf(notification).getContentTitle());
        // The notification's content intent opens the tracking screen.
        assertEquals(TrackingActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void lowMemoryThinsTheShownPointsByAQuarterAndThenKeepsTheirNumber() throws Exception {
        TrackingActivity activity = openFromDrawer();
        start(activity);
        // a long recording: 120 points stored, shown again when the screen comes back
        for (int i = 0; i < 120; i++) {
            // Points go straight into the provider, bypassing the fix filters. The longitude
            // alternates, so no three points lie on a line.
            ContentValues point = new ContentValues();
            point.put("latitude", START_LAT + 0.0001 * i);
            point.put("longitude", START_LON + 0.0001 * (i % 2));
            app.getContentResolver().insert(TrackProvider.GEOPOSITION_TRACK_LAST_URI, point);
        }
        // A new screen loads the 120 stored points; the test waits because they arrive in the
        // background.
        activity = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        TrackingActivity shown = activity;
        AppTestSupport.waitFor(() -> shown.getPolyline() != null && shown.getPolyline().getPoints().size() == 120);
        List<LatLng> before = activity.getPolyline().getPoints();

        // Critical trimming removes every other point of the oldest half: 60 become 30, leaving 30
        // + 60 = 90.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        List<LatLng> thinned = activity.getPolyline().getPoints();
        assertEquals(90, thinned.size());
        // every other one of the oldest 60 points goes
        assertEquals(before.get(1), thinned.get(0));
        // Index 29 of the thinned list is the old index 59, and the newest 60 points follow
        // unchanged.
        assertEquals(before.get(59), thinned.get(29));
        assertEquals(before.subList(60, 120), thinned.subList(30, 90));

        // from now on each new point replaces the oldest
        walkTo(north(0.0125, 1.5f));
        List<LatLng> rolled = activity.getPolyline().getPoints();
        assertEquals(90, rolled.size());
        // After thinning, a new fix drops the oldest shown point and appends itself, so the list
        // stays at 90.
        assertEquals(thinned.get(1), rolled.get(0));
        assertEquals(new LatLng(START_LAT + 0.0125, START_LON), rolled.get(89));
    }
}
