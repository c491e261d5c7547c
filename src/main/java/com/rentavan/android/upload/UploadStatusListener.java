/*
 * Extends byte-level progress reporting with callbacks for an upload's start, success message,
 * error text and rejected login.
 */
package com.rentavan.android.upload;

public interface UploadStatusListener extends OutputStreamListener {

    void onUploadStarted();

    void onUploadFinished(String uploadMessage);

    void onUploadFailed(String uploadError);

    void onLoginFailed();

}
