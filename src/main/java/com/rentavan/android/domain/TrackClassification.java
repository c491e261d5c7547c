/*
 * Lists eighteen track classifications, each with a string key and a label resource id. getType
 * and toString return the key, and get(String) maps a key back to its constant. Ordinals run from
 * 0 to 17, so they all fit in the int bit mask that Track writes to a parcel, and reordering the
 * constants changes what existing masks mean.
 */
package com.rentavan.android.domain;

import com.rentavan.android.library.R;

public enum TrackClassification implements TrackDetailBaseI
{
	WITHOUT_CLASSIFICATION("withoutClassification", R.string.withoutClassification),
	EVENT_CLASSIFICATION("eventClassification", R.string.eventClassification),
	PILGRIMAGE_ROUTE("pilgrimageRoute", R.string.pilgrimageRoute),
	TRIATHLON("triathlon", R.string.triathlon),
	MULE_TRACK("muleTrack", R.string.muleTrack),
	TREKKING_CLASSIFICATION("trekkingClassification", R.string.trekkingClassification),
	WALKING_CLASSIFICATION("walkingClassification", R.string.walkingClassification),
	JOGGING_CLASSIFICATION("joggingClassification", R.string.joggingClassification),
	RTF_CLASSIFICATION("rtfClassification", R.string.rtfClassification),
	CTF_CLASSIFICATION("ctfClassification", R.string.ctfClassification),
	BIKING_CLASSIFICATION("bikingClassification", R.string.bikingClassification),
	/**
	 * Lookups and toString go by the key string, not the constant name, so callers must pass
	 * "racingbikeClassification".
	 */
	RICING_BIKING_CLASSIFICATION("racingbikeClassification", R.string.racingbikeClassification),
	MOUNTAIN_BIKING_CLASSIFICATION("mountainbikingClassification", R.string.mountainbikingClassification),
	SKATING_CLASSIFICATION("skatingClassification", R.string.skatingClassification),
	BRIDLEWAY("bridleway", R.string.bridleway),
	VIAFERRATA("viaferrata", R.string.viaferrata),
	LOIPE_CLASSIFICATION("loipeClassification", R.string.loipeClassification),
	NATURA_TRAILS("naturaTrails", R.string.naturaTrails);

	private final String type;
	private final int stringResource;

	TrackClassification(String s, int i)
	{
		this.type = s;
		this.stringResource = i;
	}

	@Override
  public String getType()
	{
		return this.type;
	}

	@Override
  public int getStringResource() {
		return this.stringResource;
	}

	@Override
  public String toString()
	{
		return this.type;
	}

	/**
	 * Compares the argument against each key in declaration order with equals, so the match is
	 * exact and case-sensitive. A null or unknown key returns null rather than throwing.
	 */
	public static TrackClassification get(String type)
	{
		for (TrackClassification t : values())
		{
			if (t.getType().equals(type))
			{
				return t;
			}
		}
		return null;
	}
}
