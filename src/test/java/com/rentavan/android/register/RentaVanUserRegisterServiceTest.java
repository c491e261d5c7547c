package com.rentavan.android.register;

import android.os.AsyncTask;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.StartActivityTest;
import com.rentavan.android.connection.RemoteServiceTest;
import com.rentavan.android.connection.RemoteServiceTest.Answer;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.preference.LoginHashCodeGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Registration through register.do, and the login check of the account it made, as CreateAccountActivity joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class RentaVanUserRegisterServiceTest {

    /** What the registration hands to its listener: the message, or the error. */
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

    private static String register(String username, String password, String email) {
        Registration registration = new Registration();
        new RentaVanUserRegisterService(registration, username, password, "jogging", email)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, RentaVanRemoteService.getCreateNewAccount());
        RemoteServiceTest.waitFor(() -> registration.message != null || registration.error != null);
        return registration.message;
    }

    /** Registers a new account through the app's registration and returns its login hash. */
    public static String registerNewUser(String username, String password) {
        assertEquals("success", register(username, password, username + "@example.org"));
        return LoginHashCodeGenerator.generateHashValue(username, password);
    }

    private static AuthenticatedUser validate(String hash) {
        Answer<AuthenticatedUser> answer = new Answer<AuthenticatedUser>();
        GPSiesdroidApplication.ref().getRemoteService().validateAccount(hash, answer);
        return answer.await().result;
    }

    @Before
    public void setUp() throws Exception {
        StartActivityTest.settle();
    }

    @Test
    public void newAccountRegistersThenValidatesAndAWrongPasswordIsRefused() throws Exception {
        String hash = registerNewUser("RegisterTest_new", "new-secret");

        AuthenticatedUser user = validate(hash);
        assertTrue(user.isAuthenticated());
        assertEquals("RegisterTest_new", user.getUserName());
        assertEquals(TrackType.JOGGING, user.getPreferredTrackType());

        String wrongPassword = LoginHashCodeGenerator.generateHashValue("RegisterTest_new", "wrong-secret");
        assertFalse(validate(wrongPassword).isAuthenticated());
    }

    @Test
    public void aTakenNameIsRefusedWithTheServersMessage() throws Exception {
        String message = register("anna", "other-secret", "RegisterTest_taken@example.org");
        assertTrue(message, message.contains("anna") && message.contains("taken"));
    }
}
