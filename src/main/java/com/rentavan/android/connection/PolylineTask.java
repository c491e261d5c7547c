package com.rentavan.android.connection;

import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.rentavan.android.domain.PolylineResult;
import com.rentavan.android.domain.Position;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a track's GeoJSON file from RentaVan and passes each point to the update listener as
 * soon as it is parsed. The execute params are never read.
 */
public class PolylineTask extends AsyncTask<String, PolylineResult, Void> {

    /**
     * group of logging tags
     */
    private static final String TAG = "PolylineTask";

    /**
     * URL of RentaVan server
     */
    private static final String URL_PREFIX_RENTAVAN = "https://www.rentavan.com/";
    
    /**
     * notified when the whole fetch process is finished
     */
    private AsyncTaskCompleteListener asyncTaskCompleteListener;

    /**
     * receives every parsed polyline point on method onProgressUpdate
     */
    private ProgressUpdateListener<PolylineResult> updateListener;
    
    /**
     * location of the track's geojson file on the RentaVan server
     */
    private URL url;

    /**
     * timeout when connecting to a server
     */
    private static final int TIMEOUT = 10000;
    
    /**
     * first characters of the track id representing the subdirs (trackId="testtrack" -> t, e and s )
     */
    private static final int TRACK_ID_MIN_SIZE = 3;
    
    /**
     * construct the url for the {@link #doInBackground(String...)} call
     * 
     * @param trackId
     *            - short code identifier of track
     */
    public PolylineTask(AsyncTaskCompleteListener asyncTaskCompleteListener,
            ProgressUpdateListener<PolylineResult> updateListener, String trackId) {
        this.updateListener = updateListener;
        this.asyncTaskCompleteListener = asyncTaskCompleteListener;

        // The id must not be null. Ids shorter than three characters leave url null, so
        // doInBackground returns without a request.
        if (trackId.length() < TRACK_ID_MIN_SIZE) {
            return;
        }
        StringBuilder buff = new StringBuilder();
        buff.append(URL_PREFIX_RENTAVAN);
        buff.append("files/geojson/");
        buff.append(trackId.charAt(0));
        buff.append('/');
        buff.append(trackId.charAt(1));
        buff.append('/');
        buff.append(trackId.charAt(2));
        buff.append('/');
        buff.append(trackId);
        buff.append(".js");
        try {
            this.url = new URL(buff.toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "invalid url", e);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        if (url == null) {
            // no valid URL -> early exit
            return null;
        }
        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setRequestProperty("Accept-Language", Locale.getDefault()
                    .getLanguage());
            urlConnection.setInstanceFollowRedirects(true);

            // The cache is bypassed for this request, but the installed cache is still flushed and
            // its statistics logged in finally.
            urlConnection.setUseCaches(false);
            Log.v(TAG,
                    String.format("++++ Executing remote HTTP call (caching=%b): %s",
                            urlConnection.getUseCaches(), url));
            long start = System.nanoTime();
            urlConnection.connect();
            // Elapsed nanoseconds are converted to milliseconds for the log; for example,
            // 250000000 ns gives 250 ms.
            long responseTime = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start,
                    TimeUnit.NANOSECONDS);
            Log.v(TAG, String.format(
                    "++++ Remote Server Response in %d ms with response code %d and size %d bytes",
                    responseTime, urlConnection.getResponseCode(),
                    urlConnection.getContentLength()));
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 ends the task without points; finally still disconnects.
            // onPostExecute then reports completion in the same way as for a successful fetch.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "wrong response code: " + urlConnection.getResponseCode());
                return null;
            }

            parseTrackGeoJSON(urlConnection.getInputStream());

        } catch (IOException urlEx) {
            Log.e(TAG, "Error while communicate with RentaVan server", urlEx);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
                Log.v(TAG, String.format(
                        "++++ RentaVan httpcache statistics: (req: %d / net: %d / hit: %d)",
                        cache.getRequestCount(), cache.getNetworkCount(), cache.getHitCount()));
            }
        }
        return null;
    }

    /**
     * Only the first feature is read. The skips and begin calls expect the file's fixed order of
     * tokens, and a different layout breaks the parse. The method returns as soon as that
     * feature's lines have been read.
     */
    private void parseTrackGeoJSON(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in));
        reader.beginObject();
        while (reader.hasNext()) {
            if (!reader.peek().equals(JsonToken.NAME)) {
                reader.skipValue();
            } else {
                String name = reader.nextName();
                if (name.equals("features")) {
                    reader.beginArray();
                    reader.beginObject(); // features object

                    reader.skipValue(); // type
                    reader.skipValue(); // id
                    reader.skipValue(); // properties

                    // geometry part
                    reader.beginObject(); // coordinates object
                    reader.skipValue(); // type : MultiLineString
                    reader.skipValue(); // bbox
                    reader.skipValue(); // coordinates list

                    reader.beginArray(); // groups list
                    // Every point of the n-th line gets id n, counting from 1, so the listener can
                    // tell the separate segments of the MultiLineString apart.
                    int id = 1;
                    while (reader.hasNext()) {
                        reader.beginArray(); // group entry
                        while (reader.hasNext()) {
                            Position pos = new Position();
                            reader.beginArray(); // position entry
                            // GeoJSON stores longitude before latitude. Each position must hold
                            // exactly three numbers for endArray to succeed.
                            pos.setLongitude(reader.nextDouble());
                            pos.setLatitude(reader.nextDouble());
                            reader.skipValue(); // altitude is ignored
                            reader.endArray();
                            publishProgress(new PolylineResult(id, pos));
                        }
                        id++; // increment to next segment
                        reader.endArray();
                    }
                    return;
                } else {
                    reader.skipValue();
                }
            }
        }
        reader.close();
    }
    
    @Override
    protected void onProgressUpdate(PolylineResult... values) {
        super.onProgressUpdate(values);
        // publishProgress here always passes one result; any other count is dropped, and so are
        // results still queued when the task was cancelled.
        if (values.length == 1 && !isCancelled()) {
            updateListener.onProgressUpdate(values[0]);
        }
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Called with null after both success and failure, so the listener cannot tell them apart
        // from this call.
        asyncTaskCompleteListener.onTaskComplete(null);
    }
}
