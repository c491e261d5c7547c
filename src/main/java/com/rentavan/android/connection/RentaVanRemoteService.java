package com.rentavan.android.connection;

import android.os.AsyncTask;

import com.rentavan.android.domain.Address;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.Favorites;
import com.rentavan.android.domain.Recommendations;
import com.rentavan.android.domain.SearchTrackResults;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds request parameters for the RentaVan API and hands them to a ConnectionTask. Results arrive
 * asynchronously through the observer.
 */
public class RentaVanRemoteService {

	public final static String KEY_IS = "key=";
	public final static String RENTAVAN_API_URL = "https://api.rentavan.com/json.do?";

	public final static String RENTAVAN_URL = "https://www.rentavan.com/";
	public final static String RENTAVAN_SHARE_URI = RENTAVAN_URL + "map.do?fileId=";
	public final static String RENTAVAN_LIVETRACKING_SHARE_URI = RENTAVAN_URL + "liveTracking.do?username=";
	public final static String REGISTER_URL = RENTAVAN_URL + "register.do";

	public final static String METHOD_IS = "method=";
	public final static String METHOD_TRACK_DETAILS = "trackDetail";
	public final static String METHOD_LIST_RECOMMENDATIONS = "recommendationsTracksBbox";
	public final static String METHOD_LIST_TRACKS = "listTracksBbox";

	public final static String METHOD_FIND_ADDRESS = "findAddress";
	public final static String ADDRESS = "address=";

	public final static String LAT = "lat=";
	public final static String LNG = "lon=";

	public final static String TRACK_TYPE_IS = "trackTypes=";

	public final static String BBOX_IS = "BBOX=";
	public final static String LIMIT_IS = "limit=";
	public final static String FILE_IS = "fileId=";
	public final static String TRUE = "true";
	/**
	 * Starts with '&', so it is appended directly after a preceding value such as a fileId.
	 */
	public final static String AUTHENTICATED_HASH_IS = "&authenticateHash=";

	/**
	 * The method value already ends with the hash parameter name, so the hash is appended straight
	 * after it.
	 */
	public final static String METHOD_AUTHENTICATE_USER = "authenticateUser&authenticateHash=";

	/**
	 * Kept as a String because it is concatenated into query text.
	 */
	public final static String MAX_SEARCH_RESULTS = "50";

	public final static char AND = '&';
	public final static String METHOD_DO_NOTEPAD = "doNotepad";
	public final static String METHOD_EXPAND_RESULT = "expandResult=";
	public final static String METHOD_LIST_NOTEPAD = "listNotepad";
	public final static String ACTION_ADD = "action=add";
	public final static String ACTION_REMOVE = "action=remove";
	private final String key;
	private final String appVersion;

	public RentaVanRemoteService(String key) {
		// appVersion is null for callers using this constructor.
		this(key, null);
	}

	public RentaVanRemoteService(String key, String appVersion) {
		this.key = key;
		this.appVersion = appVersion;
	}

	public void getTrackDetails(String fileID, AsyncTaskCompleteListener<Track> observer) {
		executeRemoteCall(RentaVanRequest.TRACK_DETAILS, observer, fileID);
	}

	/**
	 * Load recommended tracks based on latitude and longitude for the given track type.
	 *
	 * @param latitude         search parameter.
	 * @param longitude        search parameter.
	 * @param selectedTrackType of track.
	 * @param observer         for handle returning data.
	 */
	public void getRecommendationsForTrackType(double latitude, double longitude, TrackType selectedTrackType,
											   AsyncTaskCompleteListener<Recommendations> observer) {
		String search = TRACK_TYPE_IS + selectedTrackType.getTrackType();
		// Doubles are concatenated with Double.toString. Latitude 52.5 gives "&lat=52.5", but
		// 0.0001 gives "&lat=1.0E-4".
		executeRemoteCall(RentaVanRequest.RECOMMENDATIONS_TRACK_TYPE, observer, AND + LAT + latitude + AND + LNG + longitude, search);
	}

	/**
	 * Load tracks for given search option. Search parameters should always be
	 * validated and encoded before used in connection
	 *
	 * @param search   of track for RentaVan server connection
	 * @param observer for handle returning data.
	 */
	public void getSearchTracks(String search, final AsyncTaskCompleteListener<SearchTrackResults> observer) {
		executeRemoteCall(RentaVanRequest.TRACKS_SEARCH_RESULT, observer, search);
	}

	/**
	 * Load list of favorites tracks from RentaVan server.
	 * @param authenticateHash authorization hash.
	 * @param observer  for handle returning data.
	 */

	public void getUserFavorites(String authenticateHash, final AsyncTaskCompleteListener<Favorites> observer) {
		executeRemoteCall(RentaVanRequest.USER_FAVORITES_LIST, observer, AUTHENTICATED_HASH_IS + authenticateHash);
	}

	/**
	 * Add given track to RentaVan favorites list.
	 * @param track           to add in favorites.
	 * @param authenticateHash authorization hash.
	 * @param observer        for handle returning data.
	 */

	public void addUserFavorite(Track track, String authenticateHash, final AsyncTaskCompleteListener<Favorites> observer) {
		// The parameter becomes "<fileId>&authenticateHash=<hash>", so the fileId is sent
		// unencoded.
		executeRemoteCall(RentaVanRequest.USER_FAVORITES_ADD, observer, track.getFileId() + AUTHENTICATED_HASH_IS + authenticateHash);
	}

	/**
	 * Remove given track from RentaVan favorites list.
	 * @param track           to remove.
	 * @param authenticateHash authorization hash.
	 * @param observer        for handle returning data.
	 */

	public void removeUserFavorite(Track track, String authenticateHash, final AsyncTaskCompleteListener<Favorites> observer) {
		executeRemoteCall(RentaVanRequest.USER_FAVORITES_REMOVE, observer, track.getFileId() + AUTHENTICATED_HASH_IS + authenticateHash);
	}

	/**
	 * Find location for given address and return location as latitude and longitude.
	 * @param address search parameter.
	 * @param observer for handle returning data.
	 */

	public void getAddressSearch(String address, AsyncTaskCompleteListener<Address> observer) {
		String encodeAddress;
		try {
			// URLEncoder turns spaces into '+' and escapes reserved characters. UTF-8 is a charset
			// every Java platform must support, so the fallback below is not expected to run.
			encodeAddress = URLEncoder.encode(address, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodeAddress = address.replace(" ", "+");
		}

		executeRemoteCall(RentaVanRequest.ADDRESS_SEARCH, observer, encodeAddress);
	}

	/**
	 * Check RentaVan user account.
	 * @param username account parameter, null is sent as empty.
	 * @param observer for handle returning data.
	 */

	public void validateAccount(String username, final AsyncTaskCompleteListener<AuthenticatedUser> observer) {
		// Null becomes "" so the request never carries the literal text "null".
		if (username == null) {
			username = "";
		}
		executeRemoteCall(RentaVanRequest.VALIDATE_ACCOUNT, observer, username);
	}

	/**
	 * Protected method for create and execute worker thread to RentaVan server.
	 *
	 * @param requestType of request.
	 * @param observer             for returning data.
	 * @param <R>                  expected response.
	 * @param params               of search.
	 */

	protected <R> void executeRemoteCall(RentaVanRequest requestType, final AsyncTaskCompleteListener<R> observer, String... params) {
		// SERIAL_EXECUTOR is shared by all AsyncTasks in the process. Requests run one at a time
		// in submission order, and a slow call delays every later one.
		createConnectionTask(requestType, observer).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
	}

	/**
	 * Protected method called from executeRemoteCall for create connection task.
	 *
	 * @param requestType of request.
	 * @param observer             for returning data.
	 * @param <R>                  expected response.
	 * @return ConnectionTask with RentaVan data.
	 */
	protected <R> ConnectionTask<R> createConnectionTask(RentaVanRequest requestType,
														 final AsyncTaskCompleteListener<R> observer) {
		// Protected so a subclass can supply a different task, for example in tests. key and
		// appVersion are passed through unchanged.
		return new ConnectionTask<R>(observer, requestType, key, appVersion);
	}

	/**
	 * Returns the web registration page URL; no request is made.
	 */
	public static String getCreateNewAccount() {
		return REGISTER_URL;
	}
}
