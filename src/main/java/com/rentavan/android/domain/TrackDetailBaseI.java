/*
 * The shared contract of the track detail enums: a key string, a label resource id and toString.
 */
package com.rentavan.android.domain;

public interface TrackDetailBaseI
{
	String getType();

	int getStringResource();

	String toString();
}
