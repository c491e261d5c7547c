/*
 * Sends a user registration form to a server over HTTPS on a background thread and reports the
 * outcome to a listener on the UI thread. The URL comes in as the first execute argument, while
 * the account fields are fixed at construction. doInBackground hands the URL to
 * downloadRegistrationInfo, which opens the POST through openHttpPostConnection and reads the
 * whole body into a string, giving an empty string on any failure. onPostExecute then parses that
 * string as JSON and turns it into one message for onTaskComplete or an error response for
 * onTaskError.
 */
package com.rentavan.android.register;

import android.os.AsyncTask;
import android.util.Log;

import com.rentavan.android.connection.RentaVanErrorResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RentaVanUserRegisterService extends AsyncTask<String, Void, String> {
	private static final String TAG = RentaVanUserRegisterService.class.getSimpleName();

	/**
	 * Called from onPostExecute with either onTaskComplete or onTaskError; the form fields below
	 * are only read in openHttpPostConnection.
	 */
	private final AsyncRegistrationCompleteListener callback;
	private final String username;
	private final String password;
	private final String trackType;
	private final String emailAddress;
	/**
	 * Chars asked for per read in downloadRegistrationInfo, so the body is appended in chunks of
	 * at most this size.
	 */
	private static final int BUFFER_SIZE = 200;

	public interface AsyncRegistrationCompleteListener {
		public void onTaskComplete(String result);
		public void onTaskError(RentaVanErrorResponse response);
	}

	public RentaVanUserRegisterService(AsyncRegistrationCompleteListener calledBackActivity, String username,
			String password, String trackType, String email) {
		super();
		this.callback = calledBackActivity;
		this.username = username;
		this.password = password;
		this.trackType = trackType;
		this.emailAddress = email;

	}

	// --------------------------------------------------------------------------------
	// Override: AsyncTask
	// --------------------------------------------------------------------------------

	@Override
	protected String doInBackground(String... params) {
		// Only the first argument is used, as the target URL, so execute must be given at least
		// one string.
		return downloadRegistrationInfo(params[0]);
	}

	// --------------------------------------------------------------------------------
	// Networking:
	// --------------------------------------------------------------------------------

	public InputStream openHttpPostConnection(String urlPartialIncoming) {
		// Stays null when anything in the request throws, so callers must treat null as a failed
		// request.
		InputStream is = null;

		// Set up an HTTPS client

	    SchemeRegistry registry = new SchemeRegistry();
	    // Only https on port 443 is registered, so a URL with another scheme fails inside execute
	    // and is caught below.
	    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    BasicHttpParams params = new BasicHttpParams();
	    // A new client and single-connection manager are built on every call; nothing is shared
	    // between requests.
	    SingleClientConnManager mgr = new SingleClientConnManager(params, registry);
	    HttpClient httpClient = new DefaultHttpClient(mgr, params);

		try {
			HttpPost httppost = new HttpPost(urlPartialIncoming);

			// Set headers

			httppost.addHeader("Accept-Language", Locale.getDefault().getLanguage());
			httppost.addHeader("User-Agent", "RentaVan Android/VBuild-And-Android-Version");

			// Set parameters

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("client", "android"));
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("passwordRepeat", password));
			nameValuePairs.add(new BasicNameValuePair("preferredTrackType", trackType));
			nameValuePairs.add(new BasicNameValuePair("email", emailAddress));
			// Fixed form values, sent the same on every request whatever the user entered.
			nameValuePairs.add(new BasicNameValuePair("acceptLegals", "on"));
			nameValuePairs.add(new BasicNameValuePair("submitButton", "registrieren"));

			// Fields are URL-encoded as UTF-8, so non-ASCII user names and e-mail addresses keep
			// their characters.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (Exception e) {
			// Any failure in building, sending or reading the response ends here; it is only
			// logged and null is returned.
			Log.d(TAG, "OpenHttpPOSTConnection", e);
		}
		return is;
	}

	/**
	 * Reads the server response until nothing more of the response can be read,
	 * and returns this response as a string.
	 *
	 * @param urlPartialIncoming
	 *            the URL the registration data is posted to.
	 */
	private String downloadRegistrationInfo(String urlPartialIncoming) {
		InputStream is = null;

		try {
			is = this.openHttpPostConnection(urlPartialIncoming);
		} catch (Exception e) {
			Log.d(TAG, "Networking", e);
			return "";
		}

		// A failed request becomes the empty string, which new JSONObject cannot parse, so
		// onPostExecute reports it through onTaskError.
		if (is == null) {
			return "";
		}

		InputStreamReader isr = new InputStreamReader(is);

		StringBuilder sb = new StringBuilder(1000);
		char[] cs = new char[BUFFER_SIZE];
		int cLength;
		try {
			// read returns -1 at end of stream, and the loop also stops on a zero-length read.
			// Example: a 450-char body is taken in reads of 200, 200 and 50 chars.
			while (0 < (cLength = isr.read(cs))) {
				sb.append(cs, 0, cLength);
			}
		} catch (final IOException e) {
			Log.d(TAG, "downloadRegistrationInfo", e);
			// A read failure discards any text read so far; the finally block still closes the
			// stream.
			return "";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}

		return sb.toString();
	}

	@Override
	protected void onPostExecute(final String response) {
		// Without a recognised result the raw response is passed on
		String errorMessage = response;
		try {
			JSONObject reader = new JSONObject(response);
			// getJSONObject throws JSONException when the registration key is missing, so that
			// case also goes to onTaskError.
			JSONObject result = reader.getJSONObject("registration");
			if (result != null) {
				// isNull is true both for a missing key and a JSON null, so only a present,
				// non-null success value counts.
				if (!result.isNull("success")) {
					errorMessage = "success";
				} else if (!result.isNull("error")) {
					JSONObject error = result.getJSONObject("error");
					// Only one field error is reported, checked in the order username, email,
					// password. Example: an error object with both email and password keys yields
					// the email message. With none of the three, the raw response text is passed
					// on.
					if (!error.isNull("username")) {
						errorMessage = error.optString("username");
					} else if (!error.isNull("email")) {
						errorMessage = error.optString("email");
					} else if (!error.isNull("password")) {
						errorMessage = error.optString("password");
					}
				}
			}
		} catch (JSONException e) {
			Log.e("Registration", e.getLocalizedMessage());
			final RentaVanErrorResponse errorResponse = new RentaVanErrorResponse(e);
			// Returning here means a parse failure reaches onTaskError and not onTaskComplete.
			callback.onTaskError(errorResponse);
			return;
		}
		callback.onTaskComplete(errorMessage);
	}
}
