/*
 * Supplies the track behind a marker, keyed by the marker's title.
 */
package com.rentavan.android.map;

import com.rentavan.android.domain.Track;

/**
 * Required Data for the Infowindow
 * 
 *
 */
public interface TrackInfoWindowData {

	Track getTrack(String title);

}
