/*
 * Checks that a single location fix given to LiveTrackingService reaches the server's live
 * position only when the stored login hash is right. sendFix sets the application's user the way a
 * login leaves it, then builds and starts the service with one fix and waits until the service
 * stops itself. sharedLink then reads the public share URL for the same user and returns its HTTP
 * status and body. The test sends a fix with a wrong hash and then one with the right hash under a
 * shifted default time zone, and checks what the link shows after each.
 */
package com.rentavan.android.tracking;

import android.content.Intent;
import android.location.Location;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.preference.LoginHashCodeGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A location fix handed to LiveTrackingService is sent to liveTracking.do with the stored login; the shared live
 * link then shows that position.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingServiceTest {

    /**
     * Registered on the server by the test and appended to the share URI, so it names both the
     * sender and the link read back.
     */
    private static final String USER = "LiveTrackingTest_live";

    /** Logs in as LoginAccountActivity leaves it, then runs the service with one fix as its pending intent does. */
    private static void sendFix(String hash, double latitude, double longitude) {
        // The user is marked authenticated with whatever hash is given, so only the server's check
        // can tell the wrong hash from the right one.
        AuthenticatedUser user = new AuthenticatedUser();
        user.setUserName(USER);
        user.setAuthenticatedHash(hash);
        user.setAuthenticated(true);
        GPSiesdroidApplication.ref().setApplicationUser(user);

        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(412);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        // The fix rides in the intent under the location extra key, as the service expects from
        // its pending intent.
        Intent intent = new Intent(GPSiesdroidApplication.ref(), LiveTrackingService.class)
                .putExtra("com.google.android.location.LOCATION", location);
        LiveTrackingService service = Robolectric.buildService(LiveTrackingService.class, intent)
                .create().startCommand(0, 1).get();
        // The service sends in the background; stopping itself marks the end of the send, so the
        // link can be read afterwards.
        AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** What the shared live link shows: status and body. */
    private static String sharedLink() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RentaVanRemoteService.RENTAVAN_LIVETRACKING_SHARE_URI + USER).openConnection();
        int status = connection.getResponseCode();
        // HttpURLConnection throws on getInputStream for an error status, so a 404 body is read
        // from the error stream instead.
        InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            body.write(b);
        }
        // Status and body are joined with a space; the test checks the prefix, such as "404 ", and
        // looks inside the body.
        return status + " " + body.toString("UTF-8");
    }

    @Test
    public void aFixIsStoredWithAValidLoginOnly() throws Exception {
        AppTestSupport.settle();
        AppTestSupport.registerNewUser(USER, "live-secret");

        // The hash of a wrong password: nothing is stored, so the link still answers 404.
        sendFix(LoginHashCodeGenerator.generateHashValue(USER, "wrong-secret"), 47.9950, 7.8545);
        assertTrue(sharedLink().startsWith("404 "));

        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is changed only for the send and restored in finally, so later tests
        // see the usual zone. The shown offset of -03:30 therefore comes from the zone in force
        // when the fix was sent.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-03:30"));
        try {
            sendFix(LoginHashCodeGenerator.generateHashValue(USER, "live-secret"), 47.9951, 7.8549);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        String shown = sharedLink();
        assertTrue(shown, shown.startsWith("200 ") && shown.contains("\"latitude\":\"47.9951\"")
                && shown.contains("\"longitude\":\"7.8549\"") && shown.contains("\"ele\":\"412.0\"")
                && shown.contains("\"offset\":\"-03:30\""));
    }
}
