/*
 * Forwards each location handed to this IntentService to a remote live-tracking endpoint.
 * onHandleIntent pulls the Location from the intent extra and passes it to submitLocation, which
 * runs on the service's worker thread and skips null locations or a missing network. It builds an
 * HTTPS query carrying the user name and authentication hash, coordinates, both timestamps,
 * optional accuracy, altitude and speed, and the zone offset. All data travels in the query string
 * of a HEAD request, so no response body is read; only a non-200 status is logged.
 */
package com.rentavan.android.tracking;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.rentavan.android.GPSiesdroidApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LiveTrackingService extends IntentService {
    private static final String TAG = LiveTrackingService.class.getSimpleName();
    /**
     * Connect and read timeouts, in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    public LiveTrackingService() {
        super(LiveTrackingService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
        submitLocation(location);
    }

    private void submitLocation(final Location location) {
        GPSiesdroidApplication app = (GPSiesdroidApplication) getApplicationContext();
        if (location == null) {
            return;
        }
        if (!app.isNetworkAvailable()) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            final Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("https").authority("www.livetracks.example").path("liveTracking.do");
            uriBuilder.appendQueryParameter("username", app.getApplicationUser().getUserName());
            uriBuilder.appendQueryParameter("authenticateHash", app.getApplicationUser().getAuthenticatedHash());
            uriBuilder.appendQueryParameter("latitude", String.valueOf(location.getLatitude()));
            uriBuilder.appendQueryParameter("longitude", String.valueOf(location.getLongitude()));
            uriBuilder.appendQueryParameter("requestTimestamp", String.valueOf(System.currentTimeMillis()));
            uriBuilder.appendQueryParameter("locationTimestamp", String.valueOf(location.getTime()));
            // Optional fields are added only when the fix carries them, so a missing parameter
            // means the fix lacked that value.
            if (location.hasAccuracy()) {
                uriBuilder.appendQueryParameter("accuracy", String.valueOf(location.getAccuracy()));
            }
            if (location.hasAltitude()) {
                uriBuilder.appendQueryParameter("ele", String.valueOf(location.getAltitude()));
            }
            if (location.hasSpeed()) {
                uriBuilder.appendQueryParameter("speed", String.valueOf(location.getSpeed()));
            }
            // getRawOffset excludes daylight saving time, so the offset sent stays the zone's
            // standard offset all year.
            uriBuilder.appendQueryParameter("offset", convertOffset(TimeZone.getDefault().getRawOffset()));

            Uri uri = uriBuilder.build();
            // the URI carries the authentication hash, so only the position is logged
            Log.d(TAG, "Update Live Location: " + location.getLatitude() + "," + location.getLongitude());

            final URL url = new URL(uri.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "wrong response code: " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while submitting current position to server", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Example: 19,800,000 ms (+5.5 h) gives "05:30", and -12,600,000 ms (-3.5 h) gives "-03:30".
     */
    @SuppressLint("DefaultLocale")
    private String convertOffset(final int offset) {
        // Hours and minutes come from the absolute value and the sign is prefixed separately, so
        // negative offsets never yield negative fields. Minutes are total minutes minus whole
        // hours, for example 330 - 300 = 30.
        final int size = Math.abs(offset);
        return String.format("%s%02d:%02d", offset < 0 ? "-" : "", TimeUnit.MILLISECONDS.toHours(size), TimeUnit.MILLISECONDS.toMinutes(size) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(size)));
    }
}
