package com.rentavan.android.connection;

import android.location.Location;
import android.text.TextUtils;

import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the search request for the RentaVan web-api. The search part of the url
 * is expected to be set within one of the set methods (with the exception of
 * {@link #setCurrentLocation(Location)} which also needs a radius to be set).
 * For more informations about the search parameter call one of the get methods.
 */
public final class SearchRequestBuilder {
	private static final String EQUALS = "=";
	private static final String AMPERSAND = "&";
	private static final String URL_TAG_LIMIT="&limit=";
	private static final int DEFAULT_LIMIT = 15;
	private static final int ANY = 251;
	
	private int limit = DEFAULT_LIMIT;
	/**
	 * -1 means the parameter is left out of the url.
	 */
	private int resultPage = -1;
	private int property = -1;
	private int radius = 0;
	//track max length, only used if not ANY
	private int maxLength = ANY;
	private int maxHeight = -1;
	private int maxAscent = -1;
	private int maxDescent = -1;
	/* additionally added parameters */
	private double topLeftLat = -1;
	private double topLeftLng = -1;
	private double bottomRightLat = -1;
	private double bottomRightLng = -1;

	private final List<TrackType> trackTypes = new ArrayList<TrackType>();
	private final List<TrackClassification> trackClassification = new ArrayList<TrackClassification>();
	private final List<TrackAttribute> trackAttributes = new ArrayList<TrackAttribute>();
	private final List<TrackRoad> trackRoad = new ArrayList<TrackRoad>();
	private final List<TrackRoadbed> trackRoadBed = new ArrayList<TrackRoadbed>();
	private final List<TrackCharacter> trackCharacter = new ArrayList<TrackCharacter>();
	private String area;
	private String searchText;
	private String searchUsername;
	private String userHash;
	private String searchString;
	private Location currentLocation;
	
	//these are HEIGHT, TOTAL_ASCENT AND TOTAL_DESCENT maximum values
	private static final int MORE_SEARCH_CRITERIA_VALUES_MAX_HEIGHT = 5000;
	private static final int MORE_SEARCH_CRITERIA_VALUES_MAX_TOTAL_DESCENT = 50000;
	private static final int MORE_SEARCH_CRITERIA_VALUES_MAX_TOTAL_ASCENT = 50000;
	private static final int[] MORE_SEARCH_CRITERIA_VALUES = { 250, 500, 750, 1000, 1500, 2000, 3000, 4000, 5000 };
	
	//mean earth radius in km
	private static final double EARTH_RADIUS = 6371;

	/****************** RENTAVAN LENGTH STUFF ****************************/
	private static final int TOLERANCE_THRESHOLD = 3;
	//25%, factor
	private static final int TOLERANCE_THRESHOLD_NORMAL = 25;
	/**
	 * The float literals are widened to double, so the factors differ slightly from 0.25, 0.75,
	 * 0.5, 0.2 and 0.1; the int cast then truncates.
	 */
	private static final double TOLERANCE_THRESHOLD_NORMAL_FACTOR = 0.25f;
	
	//order is expected 
	//from high to low
	//e.g.: *.75 < 7
	//e.g: *.5 < 10
	//else defined high, normal, low and lowest thresholds
	private static final int TOLERANCE_THRESHOLD_HIGH = 10;
	//75%, factor
	private static final int TOLERANCE_THRESHOLD_HIGHEST = 7;
	private static final double TOLERANCE_THRESHOLD_HIGHEST_FACTOR = 0.75f;
	private static final int TOLERANCE_THRESHOLD_LOW = 75;
	//50%, factor
	private static final double TOLERANCE_THRESHOLD_HIGH_FACTOR = 0.5f;
	private static final int TOLERANCE_THRESHOLD_LOWEST = 101;
	//20%, factor
	private static final double TOLERANCE_THRESHOLD_LOW_FACTOR = 0.2f;
	//10%, factor
	private static final double TOLERANCE_THRESHOLD_LOWEST_FACTOR = 0.1f;

	/**
	 * 
	 * @return the track length to search around, {@link #ANY} means no
	 *         limit
	 */
	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		if (searchText == null) {
			return;
		}
		try {
			// The text is encoded once here, and build appends it as stored. A null argument keeps
			// the previous value. UTF-8 is always supported in Java, so the fallback, which only
			// turns spaces into '+', does not run in practice.
			this.searchText = URLEncoder.encode(searchText.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.searchText = searchText.trim().replace(' ', '+');
		}
	}

	public String getSearchUsername() {
		return searchUsername;
	}

	public void setSearchUsername(String searchUsername) {
		if (searchUsername == null) {
			return;
		}
		try {
			// Encoded once here like the search text, and build appends it as stored. A null
			// argument keeps the previous value.
			this.searchUsername = URLEncoder.encode(searchUsername.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.searchUsername = searchUsername.trim();
		}
	}

	public SearchRequestBuilder setTopLeftLat(double topleftLat) {
		this.topLeftLat = topleftLat;
		return this;
	}

	public SearchRequestBuilder setTopLeftLng(double topleftLng) {
		this.topLeftLng = topleftLng;
		return this;
	}

	public SearchRequestBuilder setBottomRightLat(double bottomrightLat) {
		this.bottomRightLat = bottomrightLat;
		return this;
	}

	public SearchRequestBuilder setBottomRightLng(double bottomrightLng) {
		this.bottomRightLng = bottomrightLng;
		return this;
	}
	
	public SearchRequestBuilder setSearchString(String searchString) {
		this.searchString = searchString;
		return this;
	}

	public SearchRequestBuilder setBoundingBox(double topLeftLat, double topLeftLng, double bottomRightLat, double bottomRightLng) {
		this.topLeftLat = topLeftLat;
		this.topLeftLng = topLeftLng;
		this.bottomRightLat = bottomRightLat;
		this.bottomRightLng = bottomRightLng;
		return this;
	}
	public SearchRequestBuilder setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public SearchRequestBuilder setResultPage(int resultPage) {
		this.resultPage = resultPage;
		return this;
	}

	public SearchRequestBuilder setProperty(int property) {
		this.property = property;
		return this;
	}

	public SearchRequestBuilder setTrackTypes(List<TrackType> types) {
		// Replaces the current types, while addTrackType appends. Duplicates are sent as repeated
		// parameters.
		trackTypes.clear();
		trackTypes.addAll(types);
		return this;
	}

	public SearchRequestBuilder addTrackType(TrackType type) {
		trackTypes.add(type);
		return this;
	}

	public int getResultPage() {
		return resultPage;
	}

	/**
	 * Any coordinate equal to -1 counts as unset, so a bbox is used only when all four differ from
	 * -1.
	 */
	private boolean isBboxSetted() {
		return topLeftLat != -1 && topLeftLng != -1 && bottomRightLat != -1 && bottomRightLng != -1;
	}

	public String build() {
		final StringBuilder url = new StringBuilder(1000);

		// A box is computed only when both a location and a nonzero radius are set.
		if(currentLocation != null && radius != 0) {
			double lon = currentLocation.getLongitude();
			//in km to degrees
			final double lat = currentLocation.getLatitude();
			// Radius is in km, so radius / EARTH_RADIUS is the angle in radians. For 10 km that is
			// 0.0899 degrees of latitude; the longitude offset is divided by cos(lat), so at
			// latitude 60 it doubles to 0.18 degrees.
			double south = lat - Math.toDegrees(radius / EARTH_RADIUS);
			double east = lon + Math.toDegrees((radius / EARTH_RADIUS) / Math.cos(Math.toRadians(lat)));
			double north = lat + Math.toDegrees(radius / EARTH_RADIUS);
			double west = lon - Math.toDegrees((radius / EARTH_RADIUS) / Math.cos(Math.toRadians(lat)));
			// The top left (north-west) corner is lat + d and lon - d', the bottom right (south-east)
			// lat - d and lon + d'. This box replaces any box set earlier and stays set for later
			// builds.
			setBoundingBox(north, west, south, east);
		}
		//a dynamic bbox is only useful if there is no limiting query
		if(isBboxSetted() && TextUtils.isEmpty(searchString)) {
		    /*
		     * do not change order of the bbox coordinates
		     */
            url.append(topLeftLng);
            // Output order is topLeftLng, topLeftLat, bottomRightLng, bottomRightLat, that is
            // west, north, east, south.
            url.append(',');
            url.append(topLeftLat);
            url.append(',');
            url.append(bottomRightLng);
            url.append(',');
            url.append(bottomRightLat);
		} else if (searchString != null) {
            // A non-empty searchString replaces the bbox entirely; with neither, BBOX stays empty.
            url.append(searchString);
		}
		if (!TextUtils.isEmpty(searchUsername)) {
			url.append(AMPERSAND + "searchUsername=");
			url.append(searchUsername);
		}
		if (!TextUtils.isEmpty(userHash)) {
			url.append(AMPERSAND + "authenticateHash=");
			url.append(userHash);
		}
		if (!TextUtils.isEmpty(searchText)) {
			url.append(AMPERSAND + "searchText=");
			url.append(searchText);
		}
		// A limit already present in searchString wins over this one. A limit of -1 sends none.
		if(limit != -1 && !url.toString().contains(URL_TAG_LIMIT)) {
			url.append(URL_TAG_LIMIT);
			url.append(limit);
		}
		if (resultPage != -1) {
			url.append(AMPERSAND + "resultPage=");
			url.append(resultPage);
		}
		// A maxLength equal to ANY (251) sends no length bounds.
		if (maxLength != ANY) {
			//below the threshold the whole length is the tolerance
			int tol = maxLength;
			// The tiers rely on the thresholds rising 3 < 7 < 10 < 25 < 75 < 101. A maxLength of 5
			// gives tol 3 (3.75 truncated), so 2..8. A maxLength of 20 gives 15..25, 50 gives
			// 40..60, and 150 gives tol 0, so 150..150. Below 3 the range is 0..2*maxLength.
			if(maxLength >= TOLERANCE_THRESHOLD) {
				if(maxLength < TOLERANCE_THRESHOLD_HIGHEST) {
					tol = (int)(maxLength * TOLERANCE_THRESHOLD_HIGHEST_FACTOR);
				} else if(maxLength < TOLERANCE_THRESHOLD_HIGH) {
					tol = (int)(maxLength * TOLERANCE_THRESHOLD_HIGH_FACTOR);
				} else if(maxLength < TOLERANCE_THRESHOLD_NORMAL) {
					tol = (int)(maxLength * TOLERANCE_THRESHOLD_NORMAL_FACTOR);
				} else if(maxLength < TOLERANCE_THRESHOLD_LOW) {
					tol = (int)(maxLength * TOLERANCE_THRESHOLD_LOW_FACTOR);
				} else {
					if(maxLength < TOLERANCE_THRESHOLD_LOWEST) {
						tol = (int)(maxLength * TOLERANCE_THRESHOLD_LOWEST_FACTOR);
					} else {
						tol = 0;
					}
				}
			}

			url.append(AMPERSAND + "minLength=");
			//- tolerance
			url.append(maxLength - tol);
			url.append(AMPERSAND + "maxLength=");
			//+ tolerance
			url.append(maxLength + tol);
		}
		if (maxHeight != -1) {
			// Height uses a fixed minimum of 0, not the stepped ranges used for ascent and
			// descent.
			url.append(AMPERSAND + "minHeight=0");
			url.append(AMPERSAND + "maxHeight=");
			url.append(maxHeight);
		}
		if (maxAscent != -1) {
			_buildSearchCriteria(url, maxAscent, MORE_SEARCH_CRITERIA_VALUES_MAX_TOTAL_ASCENT, "minTotalAscent", "maxTotalAscent");
		}
		if (maxDescent != -1) {
			_buildSearchCriteria(url, maxDescent, MORE_SEARCH_CRITERIA_VALUES_MAX_TOTAL_DESCENT, "minTotalDescent", "maxTotalDescent");
		}
		if (property != -1) {
			url.append(AMPERSAND + "property=");
			url.append(property);
		}
		// Each entry becomes its own repeated parameter, in list order.
		for (TrackType t : trackTypes) {
			url.append(AMPERSAND + "trackTypes=");
			url.append(t.getTrackType());
		}
		for (TrackAttribute t : trackAttributes) {
			url.append(AMPERSAND + "trackAttributes=");
			url.append(t.getType());
		}
		for (TrackClassification t : trackClassification) {
			url.append(AMPERSAND + "trackClassifications=");
			url.append(t.getType());
		}
		for (TrackRoad t : trackRoad) {
			url.append(AMPERSAND + "trackRoads=");
			url.append(t.getType());
		}
		for (TrackRoadbed t : trackRoadBed) {
			url.append(AMPERSAND + "trackRoadbeds=");
			url.append(t.getType());
		}
		for (TrackCharacter t : trackCharacter) {
			url.append(AMPERSAND + "trackCharacters=");
			url.append(t.getType());
		}
		// always request the number of tracks
		url.append(AMPERSAND + "countTracks=true");
		return url.toString();

	}

	public void addTrackClassification(TrackClassification c) {
		this.trackClassification.add(c);
	}

	public void addTrackAttribute(TrackAttribute a) {
		this.trackAttributes.add(a);
	}

	public void setCurrentLocation(Location loc) {
		this.currentLocation = loc;
	}

	public void addTrackRoad(TrackRoad r) {
		this.trackRoad.add(r);
	}

	public void addTrackRoadBed(TrackRoadbed r) {
		this.trackRoadBed.add(r);
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void setMaxAscent(int ascent) {
		this.maxAscent = ascent;
	}

	public void setMaxDescent(int descent) {
		this.maxDescent = descent;
	}

	public void addTrackCharacter(TrackCharacter tc) {
		this.trackCharacter.add(tc);
	}

	public void setUserHash(String userHash) {
		this.userHash = userHash;
	}

	/*
	 * Appends a min/max range for the value: the minimum is the next lower step
	 * of MORE_SEARCH_CRITERIA_VALUES, values above the last step get maxValue_
	 * as maximum.
	 */
	private void _buildSearchCriteria(final StringBuilder b, int value, int maxValue_, String min, 
			String max) {
		// Values up to the first step give 0..value. A value of 600 gives 500..600 and 1000 gives
		// 750..1000. From 5000 upward the range is value..maxValue_.
		if (value <= MORE_SEARCH_CRITERIA_VALUES[0]) {
			b.append(AMPERSAND);
			b.append(min);
			b.append(EQUALS);
			b.append(0);
			b.append(AMPERSAND);
			b.append(max);
			b.append(EQUALS);
			b.append(value);
			return;
		} else {
			if (value < MORE_SEARCH_CRITERIA_VALUES[MORE_SEARCH_CRITERIA_VALUES.length - 1]) {
				for (int i = 1; i < MORE_SEARCH_CRITERIA_VALUES.length; i++) {
					if (value <= MORE_SEARCH_CRITERIA_VALUES[i]) {
						b.append(AMPERSAND);
						b.append(min);
						b.append(EQUALS);
						b.append(MORE_SEARCH_CRITERIA_VALUES[i - 1]);
						b.append(AMPERSAND);
						b.append(max);
						b.append(EQUALS);
						b.append(value);
						return;
					}
				}
			} else {
				b.append(AMPERSAND);
				b.append(min);
				b.append(EQUALS);
				b.append(value);
				b.append(AMPERSAND);
				b.append(max);
				b.append(EQUALS);
				b.append(maxValue_);
			}
		}
	}
}
