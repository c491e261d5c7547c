/*
 * Wraps one decoded API result; the protected no-arg constructor leaves it null, and hasError here
 * always returns false.
 */
package com.rentavan.android.connection;

/**
 * base class for responses from rentavan api
 * 
 */
public class RentaVanResponse<R> {

    private R result;

    protected RentaVanResponse() {
        super();
    }

    public RentaVanResponse(R result) {
        super();
        this.result = result;
    }

    public R getResult() {
        return result;
    }

    public boolean hasError() {
        return false;
    }
}
