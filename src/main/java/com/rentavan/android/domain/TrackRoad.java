/*
 * Lists seven kinds of way a track runs on, each with a string key and a label resource id.
 * getType and toString return the key. Each constant's ordinal is its bit in Track's parcel mask.
 */
package com.rentavan.android.domain;

import com.rentavan.android.library.R;

public enum TrackRoad implements TrackDetailBaseI
{
	OFFROAD("offroad", R.string.offroad),
	PATH("path", R.string.path),
	SINGLE_TRAIL("singletrail", R.string.singletrail),
	TRACK("track", R.string.track),
	BIKE_PATH("bikePath", R.string.bikePath),
	ON_ROAD("onroad", R.string.onroad),
	GRAVEL_DIRT("graveldirt", R.string.graveldirt);

	private final String type;
	private final int stringResource;

	TrackRoad(String s, int i)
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
	 * An exact, case-sensitive match on the key; a null or unknown key returns null.
	 */
	public static TrackRoad get(String type)
	{
		for (TrackRoad t : values())
		{
			if (t.getType().equals(type))
			{
				return t;
			}
		}
		return null;
	}
}
