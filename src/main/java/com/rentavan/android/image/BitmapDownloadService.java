/*
 * Fetches an image over HTTP and decodes it into a Bitmap, returning null on a non-200 status,
 * undecodable data or any exception. The single method opens the connection with 3000 ms connect
 * and read limits and decodes the body only on HTTP 200. It disconnects in the finally block
 * whenever a connection was opened. If an HttpResponseCache is installed, it is flushed after
 * every call and its request, network and hit counts are logged at verbose level.
 */
package com.rentavan.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloadService {
	private static final String TAG = BitmapDownloadService.class.getSimpleName();
	// per default do not try more than three seconds to connect to or read from the server
	private static final int CONNECTION_TIME_OUT = 3000; // in ms
	
	public Bitmap downloadBitmap(String url) {
		Log.i(TAG, "Downloading bitmap from " + url);
		HttpURLConnection urlConnection = null;
		Bitmap bitmap = null;
		
		try {
			URL uri = new URL(url);
			urlConnection = (HttpURLConnection)uri.openConnection();
			urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
			urlConnection.setReadTimeout(CONNECTION_TIME_OUT);
			urlConnection.setInstanceFollowRedirects(true);

			// do not use internal caches
			urlConnection.setUseCaches(false); 
			
			urlConnection.connect();
			
			// Any status other than 200, such as a redirect that was not followed or a 204, is
			// logged and leaves bitmap null.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				
				// decodeStream yields null when the bytes are not a decodable image, so a 200
				// response can still return null.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				Log.i(TAG, "Download successful, returning bitmap");
			}
			else {
				Log.e(TAG,  "error while loading image from URL \"" + url + "\". Wrong response code: " + urlConnection.getResponseCode());
			}
		} 
		catch(Exception e) {
			Log.w(TAG, "Download from " + url + " failed, returning null", e);
			bitmap = null;
		} 
		finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
			final HttpResponseCache httpCache = HttpResponseCache.getInstalled();
			if (httpCache != null) {
				httpCache.flush();
				Log.v(TAG, String.format("++++ RentaVan httpcache statistics: (req: %d / net: %d / hit: %d)", httpCache.getRequestCount(), httpCache.getNetworkCount(), httpCache.getHitCount()));
			}
		}
		return bitmap;
	}
}
