/*
 * Posts a prepared multipart entity to the upload endpoint on a background thread and turns the
 * server's reply into a listener callback on the main thread. doInBackground sends the request and
 * returns the joined response body, a login-failure marker, or null after an exception.
 * onPostExecute then classifies that string. The error flag carries state from the background step
 * to the result step.
 */
package com.rentavan.android.upload;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public class UploadTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "UploadTask";
    public static final String COMMUNICATION_ERROR = "CommunicationError";

    private static final String LOGIN_FAILED = "login failed";
    private static final String SQUARE_BRACKET_CLOSE = "]";

    private UploadStatusListener callback;

    private boolean error = false;

    private SimpleMultipartEntity simpleMultipartEntity;

    public UploadTask(UploadStatusListener callback, SimpleMultipartEntity entity) {
        this.callback = callback;
        this.simpleMultipartEntity = entity;
        // The same callback that later gets the final result also receives byte progress while the
        // entity is written.
        this.simpleMultipartEntity.setOutputStreamListener(callback);
    }

    @Override
    protected String doInBackground(String... unused) {
        StringBuilder builder = new StringBuilder();
        String uploadUrl = "https://www.tracks.example/upload.do";

        // Closed in the finally block on every path, including both early returns.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
        try {

            HttpPost post = new HttpPost(uploadUrl);
            post.setEntity(simpleMultipartEntity);

            post.addHeader("Accept-Language", Locale.getDefault().getLanguage());
            post.addHeader("User-Agent", "RentaVan Android/VBuild-And-Android-Version");

            Log.i(TAG, "++++ Executing remote HTTP call: " + post.toString());
            long start = System.nanoTime();
            HttpResponse response = httpClient.execute(post);

            long duration = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
            Log.v(TAG, String.format("++++ Remote Server Response in %d ms ", duration));

            int statusCode = response.getStatusLine().getStatusCode();
            Log.i(TAG, "Status Code: " + statusCode);

            // given feedback from the server
            if (HttpStatus.SC_OK == statusCode) {
                InputStream contentStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(contentStream));
                String line = reader.readLine();
                // this indicates that login was not successfull
                if (line != null && line.startsWith("<!DOCTYPE")) {
                    Log.i(TAG, "Login failed");
                    error = true;
                    return LOGIN_FAILED;
                }
                // Lines are joined with no line breaks, so a multi-line reply is matched below as
                // one string.
                while (line != null) {
                    Log.d("upload", line);
                    builder.append(line);
                    line = reader.readLine();
                }
            } else {
                // A non-200 status leaves the builder empty, so an empty string is returned and
                // onPostExecute reports COMMUNICATION_ERROR.
                Log.e(TAG, "Wrong result code: " + statusCode);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error while uploading a track", e);
            error = true;
            return null;

        } finally {
            httpClient.close();
        }
        return builder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Covers both the null returned after an exception and the empty string returned for a
        // non-200 status.
        if (TextUtils.isEmpty(result)) {
            callback.onUploadFailed(COMMUNICATION_ERROR);
            return;
        }
        if (error == false && result.startsWith("OK android")) {
            // For the reply OK android [Track saved], the prefix and every ] are removed, leaving
            // Track saved.
            String uploadMessage = result.replace("OK android [", "").replace(SQUARE_BRACKET_CLOSE, "");
            callback.onUploadFinished(uploadMessage);
        } else if (result.equals(LOGIN_FAILED)) {
            callback.onLoginFailed();
        } else {
            // Any other reply counts as an error; the ERROR android [ prefix and every ] are
            // stripped if present, and other text passes through unchanged.
            String uploadErrror = result.replace("ERROR android [", "").replace(SQUARE_BRACKET_CLOSE, "");
            callback.onUploadFailed(uploadErrror);
        }
    }
}
