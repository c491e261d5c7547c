/*
 * Starts, pauses, resumes and stops recorded tracking and live tracking by running one action code
 * per background task. Each static entry point builds a fresh task and queues it on the serial
 * executor, so actions run one after another in the order they were called. Both modes share the
 * application's single location client and the "track" preferences. Location fixes go to
 * TrackRecordingService or LiveTrackingService through pending intents with different request
 * codes. Stopping a recorded track marks the newest track saved, names it from a geocoded start
 * point, stores its point count and simplifies it.
 */
package com.rentavan.android.tracking;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.database.TrackProvider;

import java.io.IOException;
import java.util.List;

public class TrackingService extends AsyncTask<Integer, Void, Void> {

    private static final String TAG = TrackingService.class.getSimpleName();
    /**
     * Smallest displacement in metres between delivered fixes, used by both recording modes.
     */
    private static final float TRACK_DATA_DURATION_METER = 3;
    /**
     * Fastest and normal update intervals in milliseconds for recorded tracking: fixes come no
     * sooner than 1.2 s apart and are asked for every 2 s.
     */
    private static final int TRACK_DATA_MIN_DURATION_TIME = 1200;
    private static final int TRACK_DATA_DURATION_TIME = 2000;
    /**
     * The request codes differ so the two pending intents stay apart, and removing one stream of
     * updates leaves the other running.
     */
    private static final int REQUEST_CODE_TRACKING = 10;
    private static final int REQUEST_CODE_LIVE_TRACKING = 11;
    /**
     * Live tracking asks for fixes every 10 s and accepts none faster.
     */
    private static final int LIVE_TRACKING_INTERVAL = 10000;
    /**
     * Tolerance handed to TrackSimplifyer.simplify when a recorded track is finished.
     */
    public static final double DOUGLAS_PEUCKER_TOLERANCE = 1.0d;

    /**
     * Action codes passed as the only task parameter and dispatched in doInBackground.
     */
    private static final int ACTION_START_TRACKING = 1;
    private static final int ACTION_PAUSE_RESUME_TRACKING = 2;
    private static final int ACTION_STOP_TRACKING = 3;
    private static final int ACTION_START_LIVE_TRACKING = 4;
    private static final int ACTION_PAUSE_RESUME_LIVE_TRACKING = 5;
    private static final int ACTION_STOP_LIVE_TRACKING = 6;

    /**
     * Holds the recording, pause-tracking, live and pause-livetracking flags that the actions
     * read, toggle and reset.
     */
    private final SharedPreferences trackPrefs;

    private final GPSiesdroidApplication application;
    /**
     * One client serves both tracking modes, which is why stopping one mode disconnects it only
     * when the other is inactive.
     */
    private final GoogleApiClient client;

    /**
     * A new task is built for each call because an AsyncTask instance runs only once;
     * SERIAL_EXECUTOR makes a stop queued after a start wait until the start has finished.
     */
    public static void startTrackingService(final Context context) {
        final TrackingService trackingService = new TrackingService(context);
        trackingService.executeOnExecutor(SERIAL_EXECUTOR, ACTION_START_TRACKING);
    }

    public static void pauseResumeTrackingService(final Context context) {
        final TrackingService trackingService = new TrackingService(context);
        trackingService.executeOnExecutor(SERIAL_EXECUTOR, ACTION_PAUSE_RESUME_TRACKING);
    }

    public static void stopTrackingService(final Context context) {
        final TrackingService trackingService = new TrackingService(context);
        trackingService.executeOnExecutor(SERIAL_EXECUTOR, ACTION_STOP_TRACKING);
    }

    public static void startLiveTrackingService(final Context context) {
        final TrackingService trackingService = new TrackingService(context);
        trackingService.executeOnExecutor(SERIAL_EXECUTOR, ACTION_START_LIVE_TRACKING);
    }

    public static void pauseResumeLiveTrackingService(final Context context) {
        final TrackingService trackingService = new TrackingService(context);
        trackingService.executeOnExecutor(SERIAL_EXECUTOR, ACTION_PAUSE_RESUME_LIVE_TRACKING);
    }

    public static void stopLiveTrackingService(final Context context) {
        final TrackingService trackingService = new TrackingService(context);
        trackingService.executeOnExecutor(SERIAL_EXECUTOR, ACTION_STOP_LIVE_TRACKING);
    }

    public TrackingService(final Context context) {
        application = GPSiesdroidApplication.ref();
        client = application.getClient();
        trackPrefs = application.getSharedPreferences("track", Context.MODE_PRIVATE);
    }

    /**
     * Runs the single requested action on the background thread; an unknown code does nothing.
     */
    @Override
    protected Void doInBackground(final Integer... params) {
        switch (params[0]) {
            case ACTION_START_TRACKING:
                startTracking();
                break;
            case ACTION_PAUSE_RESUME_TRACKING:
                pauseResumeTracking();
                break;
            case ACTION_STOP_TRACKING:
                stopTracking();
                break;
            case ACTION_START_LIVE_TRACKING:
                startLiveTracking();
                break;
            case ACTION_PAUSE_RESUME_LIVE_TRACKING:
                pauseResumeLiveTracking();
                break;
            case ACTION_STOP_LIVE_TRACKING:
                stopLiveTracking();
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Registers high-accuracy updates for recorded tracking, delivered to TrackRecordingService
     * through the pending intent. The blocking connect comes first so the request is made only on
     * a connected client; if the connect fails the method returns and no updates are registered.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdatesTracking() {
        application.blockingConnect();
        if (!client.isConnected()) {
            return;
        }

        final LocationRequest request = LocationRequest.create();
        request.setFastestInterval(TRACK_DATA_MIN_DURATION_TIME);
        request.setInterval(TRACK_DATA_DURATION_TIME);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(TRACK_DATA_DURATION_METER);
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, getTrackingIntent());
    }

    /**
     * Same steps as the recorded-tracking request, but with a 10 s interval and delivery to
     * LiveTrackingService.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdatesLiveTracking() {
        application.blockingConnect();
        if (!client.isConnected()) {
            return;
        }

        final LocationRequest request = LocationRequest.create();
        request.setFastestInterval(LIVE_TRACKING_INTERVAL);
        request.setInterval(LIVE_TRACKING_INTERVAL);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(TRACK_DATA_DURATION_METER);

        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, getLiveTrackingIntent());
    }

    /**
     * Updates are removed by pending intent, so callers pass an intent built by getTrackingIntent
     * or getLiveTrackingIntent, which matches the registered one. The result is only logged, not
     * awaited.
     */
    private void removeLocationRequest(final PendingIntent pendingIntent) {
        application.blockingConnect();
        if (client.isConnected()) {
            final PendingResult result = LocationServices.FusedLocationApi.removeLocationUpdates(client, pendingIntent);
            Log.d(TAG, "+++ removed LocationUpdates from client: " + client + " and Status: " + result);
        }
    }

    /**
     * Built the same way on every call with request code 11, so it matches the intent registered
     * earlier and can be used to remove it.
     */
    private PendingIntent getLiveTrackingIntent() {
        return PendingIntent.getService(application, REQUEST_CODE_LIVE_TRACKING, new Intent(application, LiveTrackingService.class), 0);
    }

    /**
     * The new track row, with the default name and the current time in milliseconds, is inserted
     * before updates are requested, so it exists before the first fix is delivered.
     */
    @SuppressLint("CommitPrefEdits")
    private void startTracking() {
        Log.i(TAG, "Record a new Track");
        final ContentValues values = new ContentValues();
        values.put("name", application.getString(R.string.track_new_recorded));
        values.put("created_at", System.currentTimeMillis());
        application.getContentResolver().insert(TrackProvider.TRACK_URI, values);
        application.setTrackingActive(true);
        requestLocationUpdatesTracking();
        final SharedPreferences.Editor editor = trackPrefs.edit();
        editor.putBoolean("recording", true);
        editor.apply();
    }

    private PendingIntent getTrackingIntent() {
        return PendingIntent.getService(application, REQUEST_CODE_TRACKING, new Intent(application, TrackRecordingService.class), 0);
    }

    /**
     * The flag is read before it is flipped, so a stored true means the track was paused and is
     * now being resumed.
     */
    @SuppressLint("CommitPrefEdits")
    private void pauseResumeTracking() {
        final boolean pause = trackPrefs.getBoolean("pause-tracking", false);
        final SharedPreferences.Editor editor = trackPrefs.edit();
        editor.putBoolean("pause-tracking", !pause);
        editor.apply();

        long pauseTime = 0;
        final ContentValues values = new ContentValues();
        final Cursor cursor = application.getContentResolver().query(TrackProvider.TRACK_LAST_URI, null, null,
                null, null);
        // With no last track row the previous pause value counts as 0.
        if (cursor.moveToFirst()) {
            pauseTime = cursor.getLong(cursor.getColumnIndex("pause"));
        }
        cursor.close();
        // The pause column alternates between a timestamp and the total paused time: pausing at
        // 1000 with 0 stored writes 1000, resuming at 1600 writes 600, pausing at 2000 writes
        // 1400, and resuming at 2500 writes 1100, which is 600 + 500 ms of pause.
        values.put("pause", System.currentTimeMillis() - pauseTime);
        application.getContentResolver().update(TrackProvider.TRACK_LAST_URI, values, null, null);

        // Resuming registers the updates again, and pausing removes them, so no fixes are
        // requested while paused.
        if (pause) {
            requestLocationUpdatesTracking();
        } else {
            removeLocationRequest(getTrackingIntent());
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void stopTracking() {
        // The active flag is cleared and updates are removed before the track is finished, so no
        // further fixes are requested while it is named, counted and simplified.
        application.setTrackingActive(false);
        removeLocationRequest(getTrackingIntent());
        // The client stays connected while live tracking still uses it.
        if (!application.isLiveTrackingActive()) {
            client.disconnect();
        }
        finishTrack();
        Log.d(TAG, "+++ finished stopping tracking");

        final Intent editTrackDetailsIntent = new Intent(application, TrackEditDetailsActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        editTrackDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(editTrackDetailsIntent);
        // The preferences are reset last, clearing douglas_peucker together with the recording and
        // pause flags.
        final SharedPreferences.Editor editor = trackPrefs.edit();
        editor.putBoolean("recording", false);
        editor.putBoolean("pause-tracking", false);
        editor.remove("douglas_peucker");
        editor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    private void startLiveTracking() {
        // The flag and preference are set before the request, so they read as active even while
        // the blocking connect runs.
        application.setLiveTrackingActive(true);
        final SharedPreferences.Editor editor = trackPrefs.edit();
        editor.putBoolean("live", true);
        editor.apply();
        requestLocationUpdatesLiveTracking();
    }

    @SuppressLint("CommitPrefEdits")
    private void pauseResumeLiveTracking() {
        // Same toggle as pauseResumeTracking but without touching the track row; a stored true
        // means live tracking was paused and now resumes.
        final boolean pause = trackPrefs.getBoolean("pause-livetracking", false);
        final SharedPreferences.Editor editor = trackPrefs.edit();
        editor.putBoolean("pause-livetracking", !pause);
        editor.apply();

        if (pause) {
            requestLocationUpdatesLiveTracking();
        } else {
            removeLocationRequest(getLiveTrackingIntent());
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void stopLiveTracking() {
        application.setLiveTrackingActive(false);

        final SharedPreferences.Editor editor = trackPrefs.edit();
        editor.putBoolean("live", false);
        editor.putBoolean("pause-livetracking", false);
        editor.apply();

        Log.d(TAG, "+++ trying to stop GPS Live tracking service");
        // The client is connected first, as on the other paths, since after a process restart it
        // is not yet connected while the live updates still run.
        application.blockingConnect();
        if (client.isConnected()) {
            removeLocationRequest(getLiveTrackingIntent());
            // Disconnect only when recorded tracking no longer needs the client.
            if (!application.isTrackingActive()) {
                client.disconnect();
            }
        }

        Log.d(TAG, "+++ finished stopping live-tracking");
    }

    /**
     * Marks the track saved, then loads its geopositions once and uses them for both the name and
     * the trackpoint count; the simplifier runs last. A null cursor skips the count, but
     * simplification still runs.
     */
    private void finishTrack() {
        Log.d(TAG, "Finish track");
        setTrackSaved();
        Log.d(TAG, "Load Geocoordinates from Database");
        final Cursor cursor = application.getContentResolver().query(TrackProvider.GEOPOSITION_TRACK_LAST_URI, null,
                null, null, null);
        setTrackName(cursor);
        if (cursor != null) {
            final ContentValues values = new ContentValues();
            values.put("tracks_trackpoints", cursor.getCount());
            application.getContentResolver().update(TrackProvider.TRACK_LAST_URI, values, null, null);
            cursor.close();
        } else {
            Log.e(TAG, "Error: Can't read Geocoordinates from newest Track");
        }
        new TrackSimplifyer(application.getContentResolver()).simplify(DOUGLAS_PEUCKER_TOLERANCE);
    }

    private void setTrackSaved() {
        final ContentValues values = new ContentValues();
        values.put("saved", Boolean.TRUE.toString());
        application.getContentResolver().update(TrackProvider.TRACK_LAST_URI, values, null, null);
    }

    /**
     * Geocodes only when the network is available and at least one point exists. If the first
     * point yields no name the second is tried, and when neither does the track keeps the default
     * name it was inserted with.
     */
    private void setTrackName(final Cursor cursor) {
        Log.i(TAG, "Try to get Name of Track-Startpoint");
        String strName = null;
        if (application.isNetworkAvailable() && cursor != null && cursor.moveToFirst()) {
            Log.i(TAG, "first try to get address name");
            strName = getAddressName(cursor.getDouble(cursor.getColumnIndex("latitude")),
                    cursor.getDouble(cursor.getColumnIndex("longitude")));
            if (TextUtils.isEmpty(strName) && cursor.moveToNext()) {
                Log.i(TAG, "second try to get address name");
                strName = getAddressName(cursor.getDouble(cursor.getColumnIndex("latitude")),
                        cursor.getDouble(cursor.getColumnIndex("longitude")));
            }
        }
        if (!TextUtils.isEmpty(strName)) {
            final ContentValues values = new ContentValues();
            values.put("name", strName);
            application.getContentResolver().update(TrackProvider.TRACK_LAST_URI, values, null, null);
        }
    }

    /**
     * Asks the geocoder for one result and joins thoroughfare and feature name, so "Main Street"
     * and "12" give "Main Street 12"; when one part is empty the other is used alone. No result or
     * an I/O failure returns null, which setTrackName treats as no name.
     */
    private String getAddressName(final double dblLatitude, final double dblLongitude) {
        Log.i(TAG, "Trying to find Address for Lat: " + dblLatitude + " Lng: " + dblLongitude);
        String addressName = null;
        try {
            final List<Address> remoteAddresses = new Geocoder(application).getFromLocation(dblLatitude, dblLongitude,
                    1);
            if (remoteAddresses != null && !remoteAddresses.isEmpty()) {
                final String street = remoteAddresses.get(0).getThoroughfare();
                final String featureName = remoteAddresses.get(0).getFeatureName();
                if (TextUtils.isEmpty(street)) {
                    addressName = featureName;
                } else if (TextUtils.isEmpty(featureName)) {
                    addressName = street;
                } else {
                    if (TextUtils.isEmpty(street) && TextUtils.isEmpty(featureName)) {
                        addressName = application.getString(R.string.track_new_recorded);
                    } else {
                        addressName = remoteAddresses.get(0).getThoroughfare() + " "
                                + remoteAddresses.get(0).getFeatureName();
                    }
                }
            }
        } catch (final IOException e) {
            Log.d(TAG, "Error while loading the Address", e);
        }
        Log.i(TAG, "founded address: " + addressName);
        return addressName;
    }

}
