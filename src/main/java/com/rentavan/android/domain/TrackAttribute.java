/*
 * Lists ten track attributes, each with a string key and an Android string resource id for its
 * label. getType and toString both return the key. get(String) searches values() for an exact,
 * case-sensitive key match and returns null when nothing matches, including for a null argument.
 * The ordinals serve as bit positions in Track's parcel mask, so the order of the constants
 * matters.
 */
package com.rentavan.android.domain;

import com.rentavan.android.library.R;

public enum TrackAttribute implements TrackDetailBaseI
{
	SIGNPOSTED("signposted", R.string.signposted),
	SUITABLE_FOR_FAMILIES("suitableForFamilies", R.string.suitableForFamilies),
	ILLUMINATED("illuminated", R.string.illuminated),
	BARRIER_FREE("barrierFree", R.string.barrierFree),
	LONELY("lonely", R.string.lonely),
	CROWDED("crowded", R.string.crowded),
	SUITABLE_FOR_WINTER("suitableForWinter", R.string.suitableForWinter),
	PLANNED("planned", R.string.planned),
	GPS_RECORDED("gpsRecorded", R.string.gpsRecorded),
	HISTORICAL("historical", R.string.historical);

	private final String type;
	private final int stringResource;

	TrackAttribute(String s, int i)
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

	public static TrackAttribute get(String type)
	{
		for (TrackAttribute t : values())
		{
			if (t.getType().equals(type))
			{
				return t;
			}
		}
		return null;
	}
}
