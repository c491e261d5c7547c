/*
 * Shared test helpers built around one problem: the app's remote calls finish on real background
 * threads, but Robolectric's main looper only advances when a test tells it to. waitFor bridges
 * the two by idling the looper in steps until a condition holds. Answer, register and logIn all
 * block through it until listeners fire. settle should run first in each test, so the stub server
 * is up and the application's own start-up login check has finished before the test writes
 * preferences.
 */
package com.rentavan.android;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.TextView;

import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.preference.LoginHashCodeGenerator;
import com.rentavan.android.register.RentaVanUserRegisterService;
import com.rentavan.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share: waiting for background work, the server, registration, login and the device position. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The answer a remote call hands to its listener. */
    public static final class Answer<T> implements AsyncTaskCompleteListener<T> {
        /**
         * The listener writes these fields and the polling loop in waitFor reads them; volatile
         * makes the write visible to that loop.
         */
        public volatile T result;
        public volatile RentaVanErrorResponse<T> error;

        @Override
        public void onTaskComplete(T result) {
            this.result = result;
        }

        @Override
        public void onTaskError(RentaVanErrorResponse<T> response) {
            this.error = response;
        }

        /** Waits until the listener was called. */
        public Answer<T> await() {
            // Either field being set ends the wait. A call that completes with a null result and
            // no error never ends it and trips the timeout.
            waitFor(() -> result != null || error != null);
            return this;
        }
    }

    /** What a registration hands to its listener: the message, or the error. */
    private static final class Registration implements RentaVanUserRegisterService.AsyncRegistrationCompleteListener {
        volatile String message;
        volatile RentaVanErrorResponse error;

        @Override
        public void onTaskComplete(String result) {
            message = result;
        }

        @Override
        public void onTaskError(RentaVanErrorResponse response) {
            error = response;
        }
    }

    /**
     * Starts the server and lets the login check of the application's start answer, so it can't
     * clear what a test stores afterwards.
     */
    public static void settle() throws Exception {
        StubServer.start();
        CountDownLatch latch = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in queue order. This countdown
        // therefore runs only after every task queued before it, including the start-up login
        // check; 30 s bounds a task that hangs.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(30, TimeUnit.SECONDS));
        // Idling afterwards delivers the results those tasks posted back to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idles the main looper, 100 ms a round, until the condition holds (remote calls answer on a real thread);
     * gives up after both 300 rounds and 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The wait fails only once both limits are passed. Simulated idling costs no real time, so
        // 300 rounds take roughly 300 × 20 ms = 6 s of real time, and the 20 s wall clock is
        // normally what ends the wait.
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300 || System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives background threads time to finish, because idleFor only
                // advances simulated time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turning the interrupt into an AssertionError fails the test without forcing a
                // checked exception onto every caller.
                throw new AssertionError(e);
            }
        }
    }

    /** Registers through the app's registration and returns the server's message. */
    public static String register(String username, String password, String email) {
        Registration registration = new Registration();
        // Queued on the same serial executor that settle drains, so the registration runs after
        // any earlier task.
        new RentaVanUserRegisterService(registration, username, password, "jogging", email)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, RentaVanRemoteService.getCreateNewAccount());
        waitFor(() -> registration.message != null || registration.error != null);
        // Returns null when the server answered with an error, so callers comparing against a
        // message see the failure.
        return registration.message;
    }

    /** Registers a new account through the app's registration and returns its login hash. */
    public static String registerNewUser(String username, String password) {
        assertEquals("success", register(username, password, username + "@example.org"));
        // Hash computed locally from the same name and password; tests compare it with what the
        // app stores after login.
        return LoginHashCodeGenerator.generateHashValue(username, password);
    }

    /** Logs in on the login screen started with that intent, as the user would. */
    public static LoginAccountActivity logIn(Intent intent, String user, String password) {
        LoginAccountActivity login = Robolectric.buildActivity(LoginAccountActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.username_txt)).setText(user);
        ((TextView) login.findViewById(R.id.password_txt)).setText(password);
        // Calls the button's handler directly with a null view, as a click would.
        login.logIn(null);
        // The login screen finishes once the login succeeded; a rejected login leaves it open and
        // the wait times out.
        waitFor(login::isFinishing);
        return login;
    }

    /** Grants location and puts the device at the given position. */
    public static void placeDevice(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so that app code checking either one sees the
        // simulated position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }
}
