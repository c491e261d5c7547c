/*
 * Lists six surface types, each with a string key and a label resource id. getType and toString
 * return the key. Ordinals 0 to 5 serve as the bits of Track's roadbed mask.
 */
package com.rentavan.android.domain;

import com.rentavan.android.library.R;

public enum TrackRoadbed implements TrackDetailBaseI
{
	SOLID("solid", R.string.solid),
	SOFT("soft", R.string.soft),
	HARSH("harsh", R.string.harsh),
	SLIPPERY("slippery", R.string.slippery),
	ROCKY("rocky", R.string.rocky),
	RUTTEDWASHBOARD("ruttedwashboard", R.string.ruttedwashboard);

	private final String type;
	private final int stringResource;

	TrackRoadbed(String s, int i)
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
	 * Scans values() for an equal key and returns null when none matches, including for null
	 * input.
	 */
	public static TrackRoadbed get(String type)
	{
		for (TrackRoadbed t : values())
		{
			if (t.getType().equals(type))
			{
				return t;
			}
		}
		return null;
	}
}
