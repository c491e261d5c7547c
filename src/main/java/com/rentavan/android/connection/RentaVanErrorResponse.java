/*
 * Marks a failed call with either the caught exception or the HTTP status code; hasError is always
 * true.
 */
package com.rentavan.android.connection;

public class RentaVanErrorResponse<R> extends RentaVanResponse<R> {

    private Exception exception;

    private int httpErrorCode;

    /**
     * The status code stays 0 here, while the other constructor leaves the exception null.
     */
    public RentaVanErrorResponse(Exception exception) {
        this.exception = exception;
    }

    public RentaVanErrorResponse(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
    }

    public Exception getException() {
        return exception;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    @Override
    public boolean hasError() {
        return true;
    }
}
