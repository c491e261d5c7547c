/*
 * Wraps another hostname verifier and passes every check straight to it, so its answer is always
 * the wrapped verifier's answer.
 */
package com.rentavan.android.connection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class RentaVanHostnameVerifier implements HostnameVerifier {

    private final HostnameVerifier defaultHostnameVerifier;

    /**
     * Must not be null, or verify throws a NullPointerException.
     */
    public RentaVanHostnameVerifier(HostnameVerifier defaultHostnameVerifier) {
        this.defaultHostnameVerifier = defaultHostnameVerifier;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return defaultHostnameVerifier.verify(hostname, session);
    }

}
