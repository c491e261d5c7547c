/*
 * Turns a JSON response stream from the RentaVan API into domain objects: an authenticated user,
 * one track, a list of tracks, a search page or a geocoded address. Each public entry point wraps
 * the stream in an android JsonReader, expects the top-level object's first key to be "data", and
 * closes the reader in a finally block whatever happens. The track-returning paths all share
 * getTrack, which hands each key to getTrackData and then to addTrackAttributes, skipping the
 * value when neither recognises it. forType picks one of these entry points from the requested
 * result class so callers can hold a typed parser.
 */
package com.rentavan.android.connection;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.rentavan.android.domain.Address;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.Favorites;
import com.rentavan.android.domain.Position;
import com.rentavan.android.domain.Recommendations;
import com.rentavan.android.domain.SearchTrackResults;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.domain.TrackUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parse input stream and return object of expected type.
 * 
 * @param <R> expected return type.
 */
public abstract class RentaVanJsonParser<R> {

	private static final String TAG = RentaVanJsonParser.class.getSimpleName();
	
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_ERROR = "error";
	public static final String TAG_REGISTRATION = "registration";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_PASSWORD = "password";
	public static final String USERNAME = "username";
	
	private static final String TRACKS = "tracks";
	private static final String DATA = "data";
	private static final String TRACK_NAME = "trackname";
	private static final String FILE_ID = "fileId";
	private static final String AVATAR_URL = "avatarUrl";
	private static final String COUNT_TRACK_POINTS = "countTrackpoints";
	private static final String DESCRIPTION = "description";
	private static final String COUNT_USER_TRACKS = "countUserTracks";
	private static final String HAS_NEXT_PAGE = "hasNextPage";
	private static final String RESULT_COUNT = "countTracks";
	private static final String TRACK_TYPE = "trackType";
	private static final String PROPERTY = "property";
	private static final String NET_CHECK_ENABLED = "isNetCheckEnabled";
	private static final String PREFERRED_TRACK_TYPE = "preferredTrackType";
	private static final String TRACK_STATUS = "status";
	private static final String TRACK_TYPES = "trackTypes";
	private static final String TRACK_ATTRIBUTES = "trackAttributes";
	private static final String TRACK_CHARACTERS = "trackCharacters";
	private static final String TRACK_CLASSIFICATIONS = "trackClassifications";
	private static final String TRACK_ROADS = "trackRoads";
	private static final String TRACK_ROADBEDS = "trackRoadbeds";
	private static final String START_ADDRESS = "startAddress";
	private static final String TRACK_LENGTH = "length";
	private static final String TOTAL_ASCENT = "totalAscent";
	private static final String TOTAL_DESCENT = "totalDescent";
	private static final String MAX_HEIGHT = "maxHeight";
	private static final String MIN_HEIGHT = "minHeight";
	private static final String CREATED_AT = "createdDate";
	private static final String LATITUDE = "lat"; 
	private static final String LONGITUDE = "lon"; 
	
	/**
	 * Count stored in a SearchTrackResults when reading the stream fails, so a read failure is
	 * distinguishable from a genuine empty result, whose count is 0.
	 */
	private static final int SEARCH_ERROR_NO_RESULT = -2;
	private static final String ERROR_CLOSE_READER = "error close reader";
	private static final String NO_DATA_TAG = "no data TAG";

	/**
	 * Each implementation comes from forType and delegates to one of the static parsing methods
	 * below, receiving the raw response body.
	 */
	public abstract R parse(final InputStream in);

	/**
	 * Creates a {@link RentaVanJsonParser} for the expected result type. 
	 */
	@SuppressWarnings("unchecked")
	public static <R> RentaVanJsonParser<R> forType(Class<R> resultType) {
		// Matching is by exact class identity, so a subclass of a supported type falls through to
		// the UnsupportedOperationException at the end.
		if (resultType == AuthenticatedUser.class) {
			return new RentaVanJsonParser<R>() {
				@Override
				public R parse(final InputStream in) {
					return (R) authenticatedUser(in);
				}
			};

		} else if (resultType == Track.class) {
			return new RentaVanJsonParser<R>() {
				@Override
				public R parse(final InputStream in) {
					return (R) getTrackDetailsFromJson(in);
				}
			};

		} else if (resultType == Address.class) {
			return new RentaVanJsonParser<R>() {
				@Override
				public R parse(final InputStream in) {
					return (R) getAddressFromJson(in);
				}
			};

		} else if (resultType == Recommendations.class) {
			return new RentaVanJsonParser<R>() {
				@Override
				public R parse(final InputStream in) {
					return (R) getRecommendation(in);
				}
			};

		} else if(resultType == SearchTrackResults.class){
			return new RentaVanJsonParser<R>() {
				@Override
				public R parse(final InputStream in) {
					return (R) getSearchTrackList(in);
				}
			};
		} else if(resultType == Favorites.class){
			return new RentaVanJsonParser<R>() {
				@Override
				public R parse(final InputStream in) {
					// Favorites and Recommendations are read from the same data.tracks layout via
					// getTrackListFromJson; only the wrapping collection differs.
					Favorites result = new Favorites();
					result.addAll(getTrackListFromJson(in));
					return (R) result;
				}
			};

		} else {
			throw new UnsupportedOperationException("unsupported result type " + resultType);
		}
	}

	public static Track getTrackDetailsFromJson(InputStream in) {
		Track track = null;
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		try {
			reader.beginObject();
			// Only the first key is checked; when it is "data" the inner object is opened so
			// getTrack reads the track fields directly. Any exception, including one from getTrack
			// meeting an unexpected layout, is caught below and leaves the result null.
			if (reader.nextName().equals(DATA)) {
				reader.beginObject();
			}
			track = getTrack(reader);

		} catch(Exception error) {
			Log.e(TAG, "Error while getting TrackDetails from Json", error);
		} finally {
			try {
				reader.close();
			} catch (IOException error) {
				Log.e(TAG, ERROR_CLOSE_READER, error);
			}
		}
		return track;
	}

	public static AuthenticatedUser authenticatedUser(InputStream in) {
		AuthenticatedUser authenticatedUser = new AuthenticatedUser();
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		try {
			reader.beginObject();
			// The user fields must sit inside a "data" object that is the response's first key;
			// any other first key marks the user as not authenticated.
			if (reader.nextName().equals(DATA)) {
				reader.beginObject();
				while (reader.hasNext()) {
					if (reader.peek() == JsonToken.NAME) {
						String name = reader.nextName();
						if (name.equals(USERNAME)) {
							authenticatedUser.setUserName(reader.nextString());
							
						} else if (name.equals(PREFERRED_TRACK_TYPE)) {
							// TrackType.get maps the server's string to the enum-like TrackType
							// used elsewhere in the app.
							authenticatedUser.setPreferredTrackType(TrackType.get(reader.nextString()));
							
						} else if (name.equals(NET_CHECK_ENABLED)) {
							authenticatedUser.setNetCheckEnabled(reader.nextBoolean());
							
						} else {
							reader.skipValue();
						}
					} else {
						reader.skipValue();
					}
				}
				// Authentication is granted only when a non-empty username was read. For example,
				// {"data":{"isNetCheckEnabled":true}} never reaches setAuthenticated(true).
				if (!TextUtils.isEmpty(authenticatedUser.getUserName())) {
					authenticatedUser.setAuthenticated(true);
				}
			} else {
				authenticatedUser.setAuthenticated(false);
			}
		}catch (Exception error) {
			Log.e(TAG, "Error while check user authentication", error);
			// Any parse failure, such as a non-boolean isNetCheckEnabled, downgrades the result to
			// not authenticated rather than propagating.
			authenticatedUser.setAuthenticated(false);
		} finally {
			try {
				reader.close();
			} catch(IOException error) {
				Log.e(TAG, ERROR_CLOSE_READER, error);
			}
		}
		return authenticatedUser;
	}

	public static Recommendations getRecommendation(InputStream in) {
		Recommendations outTracks = new Recommendations();
		outTracks.addAll(getTrackListFromJson(in));
		return outTracks;
	}

	public static SearchTrackResults getSearchTrackList(InputStream in) {
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		int countTracks = 0;
		boolean rentavanHasNextSearchResult = false;
		List<Track> tracks = new ArrayList<Track>();
		try {
			reader.beginObject();
			// Inside data, keys may come in any order: countTracks, hasNextPage and the tracks
			// array are each recognised by name and anything else is skipped.
			if (reader.nextName().equals(DATA)) {
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(RESULT_COUNT)) {
						countTracks = reader.nextInt();
						
					} else if (name.equals(HAS_NEXT_PAGE)) {
						rentavanHasNextSearchResult = reader.nextBoolean();
						
					} else if (name.equals(TRACKS)) {
						reader.beginArray();
						while (reader.hasNext()) {
							reader.beginObject();
							// getTrack stops at the end of the track object without consuming it,
							// so endObject here is needed before the array loop can advance to the
							// next element.
							Track track = getTrack(reader);
							tracks.add(track);
							reader.endObject();
						}
						reader.endArray();
					} else {
						reader.skipValue();
					}
				}
			} else {
				Log.e(TAG, NO_DATA_TAG);
				// A response whose first key is not "data" yields null instead of an empty result;
				// the finally block still closes the reader.
				return null;
			}
		} catch(IOException error) {
			Log.e(TAG, "error get search result", error);
			// Only IOException is handled here; tracks already added stay in the list, and the
			// count becomes -2 while hasNextPage keeps whatever was read before the failure.
			countTracks = SEARCH_ERROR_NO_RESULT;
		} finally {
			try {
				reader.close();
			} catch (IOException error) {
				Log.e(TAG, ERROR_CLOSE_READER, error);
			}
		}
		return new SearchTrackResults(tracks, countTracks, rentavanHasNextSearchResult);
	}

	public static List<Track> getTrackListFromJson(InputStream in) {
		List<Track> tracks = new ArrayList<Track>();
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		try {
			reader.beginObject();
			if (reader.nextName().equals(DATA)) {
				reader.beginObject();
				// Both "data" and then "tracks" must be the first key at their level; otherwise
				// nothing is parsed and an empty list is returned.
				if (reader.nextName().equals(TRACKS)) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						Track track = getTrack(reader);
						tracks.add(track);
						// Each track object is closed after getTrack so the array loop's hasNext
						// sees the next element. The array itself is never closed because the
						// reader is closed immediately afterwards.
						reader.endObject();
					}
				} else {
					Log.e(TAG, "no tracks TAG");
				} 
			} else {
				Log.e(TAG, NO_DATA_TAG);
			}
		} catch (Exception error) {
			// Errors are logged and the tracks parsed so far are returned, so callers always get a
			// list, possibly partial or empty, and never null.
			Log.e(TAG, "Error while getting TrackList from Json", error);
		} finally {
			try {
				reader.close();
			} catch (IOException error) {
				Log.e(TAG, ERROR_CLOSE_READER, error);
			}
		}
		return tracks;
	}

	public static Address getAddressFromJson(InputStream in) {
		Address resultAddress = new Address();
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		try {
			reader.beginObject();
			if (reader.nextName().equals(DATA)) {
				reader.beginObject();
			} else {
				Log.e(TAG, NO_DATA_TAG);
				// When data is missing, an Address with no name and no location is returned; the
				// early return still passes through the finally block that closes the reader.
				return resultAddress;
			}

			// The addresses array is opened only when it is the first key in data. Only its first
			// element is read below; any further matches are ignored.
			if (reader.nextName().equals("addresses")) {
				reader.beginArray();
			}

			if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
				reader.beginObject();
			} else {
				Log.e(TAG, NO_DATA_TAG);
				return resultAddress;
			}

			// Latitude and longitude are collected into a local Position and attached only after
			// the whole object has been read, so an exception mid-object leaves the address
			// without a location.
			Position addressPosition = new Position();

			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("name")) {
					resultAddress.setName((reader.nextString()));
					
				} else if (name.equals(LATITUDE)) {
					addressPosition.setLatitude(reader.nextDouble());
					
				} else if (name.equals(LONGITUDE)) {
					addressPosition.setLongitude(reader.nextDouble());
					
				} else {
					reader.skipValue();
				}
			}
			resultAddress.setLocation(addressPosition);

		} catch (Exception error) {
			Log.e(TAG, "Error while loading address data from json", error);
		} finally {
			try {
				reader.close();
			} catch (IOException error) {
				Log.e(TAG, ERROR_CLOSE_READER, error);
			}
		}
		return resultAddress;
	}

	/**
	 * JsonReader is already parsed data tag before call getTrack.
	 */
	private static Track getTrack(JsonReader reader) {
		Track track = null;
		try {
			// The user, type list and position are attached before reading so getTrackData can
			// fill them through the track's getters, whatever order the keys arrive in.
			track = new Track("");
			Position trackPosition = new Position();
			TrackUser user = new TrackUser();
			ArrayList<TrackType> typesList = new ArrayList<TrackType>();

			track.setTrackUser(user);
			track.setTracktypes(typesList);
			track.setPosition(trackPosition);

			// Reads until the end of the current object. The caller must already have entered the
			// object and is responsible for calling endObject afterwards.
			while (reader.hasNext()) {
				String name = reader.nextName();
				boolean trackGot = getTrackData(reader, name, track);
				if (!trackGot) {
					// A value nobody consumed must be skipped, or the next nextName call would
					// land on a value and throw.
					reader.skipValue();
				}
			}

		}catch (IOException error) {
			Log.e(TAG, "error get track", error);
		}

		return track;

	}

	private static boolean getTrackData(JsonReader reader, String name, Track track) {
		// True means the value for this key has been consumed. An IOException below is logged and
		// still reports true, so the caller does not also skip the value.
		boolean result = true; //if result is false then attribute was not added to trackAttributeList
		try {
			if (name.equals(LONGITUDE)) {
				track.getPosition().setLongitude(reader.nextDouble());

			} else if (name.equals(TRACK_STATUS)) {
				track.setStatus(reader.nextInt());

			} else if (name.equals(TOTAL_ASCENT)) {
				track.setTotalAscent(reader.nextDouble());

			} else if (name.equals(PROPERTY)) {
				track.setProperty(reader.nextInt());

			} else if (name.equals(FILE_ID)) {
				track.setFileId(reader.nextString());

			} else if (name.equals(USERNAME)) {
				track.getTrackUser().setUserName(reader.nextString()); 

			} else if (name.equals(MIN_HEIGHT)) {
				track.setMinHeight(reader.nextDouble());

			} else if (name.equals(AVATAR_URL)) {
				track.getTrackUser().setAvatarUrl(reader.nextString()); 

			} else if (name.equals(TRACK_LENGTH)) {
				track.setLength(reader.nextDouble());

			} else if (name.equals(MAX_HEIGHT)) {
				track.setMaxHeight(reader.nextDouble());

			} else if (name.equals(TRACK_TYPE)) {
				// A single trackType value and the trackTypes array both append to the same list,
				// so a track carrying both keys ends up with all their types.
				track.getTracktypes().add(TrackType.get(reader.nextString()));

			} else if (name.equals(CREATED_AT)) {
				track.setCreatedAt(reader.nextString());

			} else if (name.equals(TOTAL_DESCENT)) {
				track.setTotalDescent(reader.nextDouble());

			} else if (name.equals(LATITUDE)) {
				track.getPosition().setLatitude(reader.nextDouble());

			} else if (name.equals(TRACK_NAME)) {
				track.setTrackName(reader.nextString());

			} else if (name.equals(START_ADDRESS)) {
				track.setStartAddress(reader.nextString());

			} else if (name.equals(COUNT_USER_TRACKS)) {
				track.getTrackUser().setCountTracks(reader.nextInt());

			} else if (name.equals(AVATAR_URL)) {
				track.getTrackUser().setAvatarUrl(reader.nextString());

			} else if (name.equals(DESCRIPTION)) {
				// Only a string description is stored; any other token, such as a JSON null, is
				// skipped so the reader stays in step.
				if (reader.peek().equals(JsonToken.STRING)) {
					track.setDescription(reader.nextString());
				} else {
					reader.skipValue();
				}

			} else if (name.equals(COUNT_TRACK_POINTS)) {
				track.setCountTrackpoints(reader.nextInt());

			} else if (name.equals(TRACK_TYPES)) {
				reader.beginArray();
				while (reader.hasNext()) {
					track.getTracktypes().add(TrackType.get(reader.nextString()));
				}
				reader.endArray();

			} else {
				// Keys that are not scalar track fields are tried as attribute arrays; a false
				// return tells getTrack to skip the value.
				boolean added = addTrackAttributes(reader, name, track);
				if (!added) {
					result = false;
				}
			}

		} catch (IOException error) {
			Log.e(TAG, "error read track", error);
		}

		return result;
	}

	private static boolean addTrackAttributes(JsonReader reader, String name, Track track) {
		try {
			// Each of the five attribute arrays follows the same pattern: every string is mapped
			// through the type's get lookup, codes that map to null are dropped, and the resulting
			// list replaces whatever the track held before.
			if (name.equals(TRACK_ATTRIBUTES)) {
				TrackAttribute attr;
				List<TrackAttribute> trackAttributesList = new ArrayList<TrackAttribute>();
				reader.beginArray();
				while (reader.hasNext()) {
					attr = TrackAttribute.get(reader.nextString());
					if (attr != null) {
						trackAttributesList.add(attr);
					}
				}
				reader.endArray();
				track.setTrackAttributes(trackAttributesList);
				return true;

			} else if (name.equals(TRACK_CHARACTERS)) {
				TrackCharacter attr;
				List<TrackCharacter> trackAttributesList = new ArrayList<TrackCharacter>();
				reader.beginArray();
				while (reader.hasNext()) {
					attr = TrackCharacter.get(reader.nextString());
					if (attr != null) {
						trackAttributesList.add(attr);
					}
				}
				reader.endArray();
				track.setTrackCharacters(trackAttributesList);
				return true;

			} else if (name.equals(TRACK_CLASSIFICATIONS)) {
				TrackClassification attr;
				List<TrackClassification> trackAttributesList = new ArrayList<TrackClassification>();
				reader.beginArray();
				while (reader.hasNext()) {
					attr = TrackClassification.get(reader.nextString());
					if (attr != null) {
						trackAttributesList.add(attr);
					}
				}
				reader.endArray();
				track.setTrackClassifications(trackAttributesList);
				return true;

			} else if (name.equals(TRACK_ROADS)) {
				TrackRoad att;
				List<TrackRoad> trackAttributesList = new ArrayList<TrackRoad>();
				reader.beginArray();
				while (reader.hasNext()) {
					att = TrackRoad.get(reader.nextString());
					if (att != null) {
						trackAttributesList.add(att);
					}
				}
				reader.endArray();
				track.setTrackRoads(trackAttributesList);
				return true;

			} else if (name.equals(TRACK_ROADBEDS)) {
				TrackRoadbed attr;
				List<TrackRoadbed> trackAttributesList = new ArrayList<TrackRoadbed>();
				reader.beginArray();
				while (reader.hasNext()) {
					attr = TrackRoadbed.get(reader.nextString());
					if (attr != null) {
						trackAttributesList.add(attr);
					}
				}
				reader.endArray();
				track.setTrackRoadbeds(trackAttributesList);
				return true;
			}
		} catch (IOException error) {
			Log.e(TAG, "error read attributes", error);
		}
		// Reached for unrecognised keys and after an IOException; in both cases the caller then
		// calls skipValue on the reader.
		return false;
	}
}
