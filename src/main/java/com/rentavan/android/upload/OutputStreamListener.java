package com.rentavan.android.upload;

/**
 * This listener  gets updates about the output stream.
 */

public interface OutputStreamListener {
    /**
     * Gets the percentage of bytes written so far, from 0 up to 100.
     */
    void uploadProgress(int progress);
}
