/*
 * Renders the complete popup for a track marker. The track is found by the marker's title through
 * a TrackInfoWindowData, a fresh view is inflated, and its text and icon are filled from the track
 * and from the application's distance calculation. Because getInfoWindow returns a view, the map
 * uses it as the whole window and never asks getInfoContents.
 */
package com.rentavan.android.map;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.domain.Track;

/**
 * Custom Infowindow
 * 
 *
 */
public class TrackInfoWindow implements GoogleMap.InfoWindowAdapter {

	/**
	 * Holds the application context, which getInfoWindow later casts to the application class to
	 * compute distances.
	 */
	private final Context context;
	private final TrackInfoWindowData data;

	public TrackInfoWindow(final Context context, final TrackInfoWindowData data) {
		this.context = context.getApplicationContext();
		this.data = data;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		final View v = LayoutInflater.from(this.context).inflate(R.layout.infowindow_trackdetails, null, false);

		// The lookup must return a track for every marker title this adapter serves, since the
		// track's fields are read below without a null check.
		final Track track = this.data.getTrack(marker.getTitle());

		// Find all textviews
		final TextView trackName = (TextView) v.findViewById(R.id.track_trackName);
		final TextView from = (TextView) v.findViewById(R.id.track_from);
		final TextView to = (TextView) v.findViewById(R.id.track_to);

		final TextView length = (TextView) v.findViewById(R.id.track_details_length);
		final TextView ascent = (TextView) v.findViewById(R.id.track_details_ascent_txt);
		final TextView descent = (TextView) v.findViewById(R.id.track_details_descent_txt);
		final TextView altituderange = (TextView) v.findViewById(R.id.track_details_altitude_range_txt);

		final ImageView properties = (ImageView) v.findViewById(R.id.track_properties);

		final GPSiesdroidApplication application = (GPSiesdroidApplication) this.context;
		// The application computes the distance to the track's position, and the track_double_km
		// string formats it.
		final double distance = application.getDistanceTo(track.getPosition().getLatitude(), track.getPosition().getLongitude());

		trackName.setText(track.getTrackName());
		String userName = track.getTrackUser().getUserName();
		// Covers both a null and an empty user name; either one shows the unknown-user text
		// instead.
		if (TextUtils.isEmpty(userName)) {
			userName = this.context.getString(R.string.track_unknownUser);
		}
		from.setText(this.context.getString(R.string.track_from, userName));
		to.setText(this.context.getString(R.string.track_double_km, distance));
		length.setText(this.context.getString(R.string.doubleValueOneFloat, track.getLength()));
		ascent.setText(this.context.getString(R.string.doubleValueOneFloat, track.getTotalAscent()));
		descent.setText(this.context.getString(R.string.doubleValueOneFloat, track.getTotalDescent()));
		// The range is the difference of the extremes: a maximum of 850 and a minimum of 320 shows
		// 530.
		altituderange.setText(this.context.getString(R.string.doubleValueOneFloat, track.getMaxHeight() - track.getMinHeight()));

		// Only a property of exactly 2 selects the one-way drawable; every other value falls back
		// to the round one.
		if ((track.getProperty()) == 2) {
			properties.setImageDrawable(this.context.getResources().getDrawable(R.drawable.gpsiestheme_ic_route_oneway));
		} else {
			properties.setImageDrawable(this.context.getResources().getDrawable(R.drawable.gpsiestheme_ic_route_round));
		}

		return v;
	}

	@Override
	public View getInfoContents(Marker marker) {

		return null;
	}

}
