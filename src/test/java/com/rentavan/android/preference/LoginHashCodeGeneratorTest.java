/*
 * Works out the expected login hash independently with MessageDigest and java.util.Base64, and
 * checks both generator entry points against it.
 */
package com.rentavan.android.preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import static org.junit.Assert.assertEquals;

/**
 * The login hash the server checks: Base64 of "user|md5hex(password)", or of "user|cached value" at start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHashCodeGeneratorTest {

    @Test
    public void hashIsBase64OfUserAndMd5HexOfPassword() throws Exception {
        StringBuilder md5 = new StringBuilder();
        // Each byte becomes two lower-case hex digits, so the MD5 string is always 32 characters;
        // passed in as the cached value, that string must give the same hash as the raw password.
        for (byte b : MessageDigest.getInstance("MD5").digest("anna-secret".getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        String expected = Base64.getEncoder().encodeToString(("anna|" + md5).getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, LoginHashCodeGenerator.generateHashValue("anna", "anna-secret"));
        assertEquals(expected, LoginHashCodeGenerator.generateHashValueCashedPassword("anna", md5.toString()));
    }
}
