/*
 * Callback for an asynchronous call, receiving either the parsed result or an error response.
 */
package com.rentavan.android.connection;

public interface AsyncTaskCompleteListener<T> {

    public void onTaskComplete(T result);

    public void onTaskError(RentaVanErrorResponse<T> response);
}
