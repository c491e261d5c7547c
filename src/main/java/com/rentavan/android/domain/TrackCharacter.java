/*
 * Lists three terrain characters, each with a string key and a label resource id. get(String)
 * returns the constant whose key equals the argument exactly, or null. Each constant's ordinal
 * sets its bit in Track's parcel mask.
 */
package com.rentavan.android.domain;

import com.rentavan.android.library.R;

public enum TrackCharacter implements TrackDetailBaseI
{
	FLAT("flat", R.string.flat),
	HILLY("hilly", R.string.hilly),
	MOUNTAINOUS("mountainous", R.string.mountainous);

	private final String character;
	private final int stringResource;

	TrackCharacter(String type, int i)
	{
		this.character = type;
		this.stringResource = i;
	}

	@Override
  public String getType()
	{
		return this.character;
	}

	@Override
  public int getStringResource() {
		return this.stringResource;
	}
	
	@Override
	public String toString() {
		return this.character;
	}
	
	/**
	 * A linear scan over the three constants; a null or unknown key gives null.
	 */
	public static TrackCharacter get(String type)
	{
		for (TrackCharacter t : values())
		{
			if (t.getType().equals(type))
			{
				return t;
			}
		}
		return null;
	}
}
