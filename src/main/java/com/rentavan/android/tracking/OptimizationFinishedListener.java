/*
 * Callback with one no-argument method, onOptimized, returning nothing.
 */
package com.rentavan.android.tracking;

public interface OptimizationFinishedListener {
    void onOptimized();
}
