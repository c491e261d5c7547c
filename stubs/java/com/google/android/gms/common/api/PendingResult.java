// Stand-in for the result of a Google Play services call: the stand-in calls finish at once, so it
// only tells whether the call found something to act on.
package com.google.android.gms.common.api;

public class PendingResult {

    private final boolean success;

    public PendingResult(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return success ? "SUCCESS" : "NOTHING_TO_DO";
    }
}
