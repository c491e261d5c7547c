/*
 * Callback that receives each intermediate value a task publishes.
 */
package com.rentavan.android.connection;

public interface ProgressUpdateListener<T> {
    
    void onProgressUpdate(T value);
}
