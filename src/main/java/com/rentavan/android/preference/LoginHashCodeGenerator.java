/*
 * Builds Base64 login tokens of the form user|secret; the two methods differ only in whether the
 * password is hashed first.
 */
package com.rentavan.android.preference;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class LoginHashCodeGenerator {
	public static String generateHashValue(String pUsername, String pPassword){
		String preLoginHash;
		String out = null;
		preLoginHash = pUsername;
		// Appends the 32-character lowercase hex MD5 of the password, so
		// generateHashValueCashedPassword gives the same token when passed that hex string.
		preLoginHash = preLoginHash + "|" + new String(Hex.encodeHex(DigestUtils.md5(pPassword)));

		out = new String(Base64.encodeBase64(preLoginHash.getBytes()));
		return out;
	}

	public static String generateHashValueCashedPassword(String pUsername, String lastPassword) {
		String preLoginHash;
		String out = null;
		preLoginHash = pUsername;
		preLoginHash = preLoginHash + "|" + lastPassword;

		out = new String(Base64.encodeBase64(preLoginHash.getBytes()));
		return out;
	}

}
