/*
 * Registers accounts through AppTestSupport and checks them with the remote service's
 * validateAccount, which answers asynchronously through an Answer that the helper waits on.
 */
package com.rentavan.android.register;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.AppTestSupport.Answer;
import com.rentavan.android.GPSiesdroidApplication;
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

    /**
     * Blocks until the answer arrives and returns its result; a refused login still returns a
     * user, whose isAuthenticated is false.
     */
    private static AuthenticatedUser validate(String hash) {
        Answer<AuthenticatedUser> answer = new Answer<AuthenticatedUser>();
        GPSiesdroidApplication.ref().getRemoteService().validateAccount(hash, answer);
        return answer.await().result;
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.settle();
    }

    @Test
    public void newAccountRegistersThenValidatesAndAWrongPasswordIsRefused() throws Exception {
        // registerNewUser returns the login hash of the new account, and validate sends it
        // unchanged.
        String hash = AppTestSupport.registerNewUser("RegisterTest_new", "new-secret");

        AuthenticatedUser user = validate(hash);
        assertTrue(user.isAuthenticated());
        assertEquals("RegisterTest_new", user.getUserName());
        // A new account reports JOGGING as its preferred track type.
        assertEquals(TrackType.JOGGING, user.getPreferredTrackType());

        // Same user name but another password, so the hash differs only in its MD5 part and the
        // server must refuse it.
        String wrongPassword = LoginHashCodeGenerator.generateHashValue("RegisterTest_new", "wrong-secret");
        assertFalse(validate(wrongPassword).isAuthenticated());
    }

    @Test
    public void aTakenNameIsRefusedWithTheServersMessage() throws Exception {
        // register returns the server's message; for a name already in use, that message must
        // contain the name and the word taken.
        String message = AppTestSupport.register("anna", "other-secret", "RegisterTest_taken@example.org");
        assertTrue(message, message.contains("anna") && message.contains("taken"));
    }
}
