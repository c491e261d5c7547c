/*
 * Runs one HTTP request on a background thread and delivers its outcome to a listener on the main
 * thread. doInBackground builds the URL from the request, key and execute arguments, then parses a
 * 200 body as JSON of the request's return type. Other status codes and any exception become error
 * responses. onPostExecute then routes success, error, or an empty result to the callback. Each
 * run ends by disconnecting and flushing the installed HTTP response cache, if there is one.
 */
package com.rentavan.android.connection;

import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConnectionTask<R> extends AsyncTask<String, Void, RentaVanResponse<R>> {

    private static final String TAG = ConnectionTask.class.getSimpleName();
    /**
     * Milliseconds, so 10 seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    private final AsyncTaskCompleteListener<R> callback;
    private final RentaVanRequest request;
    private final String key;
    private final String appVersion;

    public ConnectionTask(AsyncTaskCompleteListener<R> callback, RentaVanRequest request, String key, String appVersion) {
        this.callback = callback;
        this.request = request;
        this.key = key;
        this.appVersion = appVersion;
    }

    @Override
    protected RentaVanResponse<R> doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        // If this property is unset, String.format writes "null" into the User-Agent header.
        String systemUserAgent = System.getProperty("http.agent");

        try {
            // A malformed URL throws here and is caught below, so the caller still gets an error
            // response.
            URL url = new URL(request.getUrl(key, urls));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            // Sends only the language code, such as "de" for a German locale, without the country.
            urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            urlConnection.setRequestProperty("User-Agent", String.format("RentaVan Android/V%s %s", appVersion, systemUserAgent));
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setUseCaches(true);
            Log.v(TAG, String.format("++++ Executing remote HTTP call (caching=%b): %s", urlConnection.getUseCaches(), url));
            long start = System.nanoTime();
            urlConnection.connect();
            // Measures only the connect step, not the body download; for example, 250,000,000 ns
            // becomes 250 ms.
            long durationInMillis = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
            Log.v(TAG, String.format("++++ Remote Server Response in %d ms with response code %d and size %d bytes", durationInMillis, urlConnection.getResponseCode(), urlConnection.getContentLength()));

            // Only 200 counts as success; other 2xx codes such as 201 go to the error branch.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The parser is chosen by the request's declared return type, and a parse failure
                // falls into the catch below.
                return new RentaVanResponse<R>(RentaVanJsonParser.<R>forType(request.<R>getReturnType()).parse(urlConnection.getInputStream()));
            } else {
                Log.e(TAG, "wrong response code: " + urlConnection.getResponseCode());
                return new RentaVanErrorResponse<R>(urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while communicating with RentaVan server", e);
            return new RentaVanErrorResponse<R>(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Flushing writes buffered cache entries to storage; the logged counts are totals for
            // the installed cache, not figures for this call alone.
            HttpResponseCache httpResponseCache = HttpResponseCache.getInstalled();
            if (httpResponseCache != null) {
                httpResponseCache.flush();
                Log.v(TAG, String.format("++++ RentaVan httpcache statistics: (req: %d / net: %d / hit: %d)",
                        httpResponseCache.getRequestCount(),
                        httpResponseCache.getNetworkCount(),
                        httpResponseCache.getHitCount()));
            }

        }
    }

    @Override
    protected void onPostExecute(RentaVanResponse<R> response) {
        // With no listener, the response is simply dropped.
        if (callback == null) {
            return;
        } else if (!response.hasError() && response.getResult() != null) {
            callback.onTaskComplete(response.getResult());
        } else if (response.hasError()) {
            // The cast relies on hasError being true only for RentaVanErrorResponse instances.
            callback.onTaskError((RentaVanErrorResponse) response);
        } else {
            // neither an error nor a result: reported as not found
            callback.onTaskError(new RentaVanErrorResponse<R>(HttpURLConnection.HTTP_NOT_FOUND));
        }
    }
}
