/*
 * Shows a list of tracks as rows, filling one inflated layout per row from a Track. getView reuses
 * a recycled row when it gets one, keeping the looked-up child views in a ViewHolder stored as the
 * row's tag, then runs one setter per field. The map thumbnail URL is built from the track's file
 * id and fetched through the application's image cache by an ImageDownloadTask. setTracks swaps
 * the whole list and redraws, while removeTrack only changes the list.
 */
package com.rentavan.android.track;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.domain.TrackUser;
import com.rentavan.android.image.ImageDownloadTask;
import com.rentavan.android.tracking.RecordedTrack;
import com.rentavan.android.widget.ViewUtils;

import java.util.List;

public final class RentaVanTrackListAdapter extends BaseAdapter {
	// .............................................................................
	// Classes
	// .............................................................................

	static class ViewHolder {
		private final TextView trackUsername;
		private final ImageView heightImage;
		private final ImageView trackTypeImage;
		private final ImageView courseImage;
		private final ImageView trackStatusImg;
		private final TextView trackAscent;
		private final TextView trackName;
		private final TextView trackLength;
		private final TextView trackHeightDifference;
		private final TextView trackDescent;
		private final TextView trackDistance;

		/**
		 * Each child view is looked up once per inflated row; an id the layout lacks gives null,
		 * which the setters check before use.
		 */
		ViewHolder(View v) {
			trackTypeImage = (ImageView) v.findViewById(R.id.track_type_image);
			trackUsername = (TextView) v.findViewById(R.id.track_date_username);
			heightImage = (ImageView) v.findViewById(R.id.heightImage);
			courseImage = (ImageView) v.findViewById(R.id.course);
			trackStatusImg = (ImageView) v.findViewById(R.id.track_status_image);
			trackAscent = (TextView) v.findViewById(R.id.track_details_ascent_txt);
			trackName = (TextView) v.findViewById(R.id.track_trackName);
			trackLength = (TextView) v.findViewById(R.id.track_distance);
			trackHeightDifference = (TextView) v.findViewById(R.id.track_details_altitude_range_txt);
			trackDescent = (TextView) v.findViewById(R.id.track_details_descent_txt);
			trackDistance = (TextView) v.findViewById(R.id.distance_to_track);
		}

		public ImageView getTrackTypeImage() {
			return trackTypeImage;
		}

		public TextView getTrackUsername() {
			return trackUsername;
		}

		public ImageView getHeightImage() {
			return heightImage;
		}

		public ImageView getCourseImage() {
			return courseImage;
		}

		public ImageView getTrackStatusImg() {
			return trackStatusImg;
		}

		public TextView getTrackAscent() {
			return trackAscent;
		}

		public TextView getTrackName() {
			return trackName;
		}

		public TextView getTrackLength() {
			return trackLength;
		}

		public TextView getTrackHeightDifference() {
			return trackHeightDifference;
		}

		public TextView getTrackDescent() {
			return trackDescent;
		}

		public TextView getTrackDistance() {
			return trackDistance;
		}

	};

	// .............................................................................
	// Constants
	// .............................................................................

	private static final String TAG = RentaVanTrackListAdapter.class.getSimpleName();

	private static final String TAG_URL_IMAGE_FILE_ENDING = "_mapThumb.png";
	/**
	 * URL pieces for the map thumbnail; loadHeightImgFromWeb joins them around the file id.
	 */
	private static final String TAG_URL_KEY_MAP = "/mapThumb/";
	private static final String TAG_RENTAVAN_URL_KEY_CHARTS = "https://m.tracks.example/charts/";
	/**
	 * Bounds of the file id prefix used as a directory in the thumbnail URL: characters 0 and 1.
	 */
	private static final int TRACK_FILE_ID_BEGIN_INDEX = 0;
	private static final int TRACK_FILE_ID_TWO_LETTERS_INDEX = 2;
	/**
	 * Track status that shows the open profile icon; any other status of an uploaded recorded
	 * track shows the locked icon.
	 */
	private static final int VISIBILITY_PUBLIC = 1;
	/**
	 * Track property that shows the one-way route icon; any other value shows the round route
	 * icon.
	 */
	private static final int ONE_WAY = 2;

	// .............................................................................
	// Data
	// .............................................................................

	private final GPSiesdroidApplication _mApp;
	/**
	 * Layout resource inflated for every new row.
	 */
	private final int _mIdLayout;
	/**
	 * Replaced by setTracks and changed in place by removeTrack.
	 */
	private List<Track> _mLstTracks;

	// .............................................................................
	// Constructor
	// .............................................................................

	public RentaVanTrackListAdapter(GPSiesdroidApplication app, List<Track> lstTracks, int idLayout) {
		super();
		_mApp = app;
		_mLstTracks = lstTracks;
		_mIdLayout = idLayout;
	}

	// --------------------------------------------------------------------------------
	// BaseAdapter:
	// --------------------------------------------------------------------------------

	@Override
	public int getCount() {
		return _mLstTracks.size();
	}

	@Override
	public Object getItem(int pos) {
		return _mLstTracks.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as item id, so ids shift when the list changes.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemWithValues = convertView;
		ViewHolder holder;
		if (itemWithValues == null) {
			final LayoutInflater inf = LayoutInflater.from(_mApp);
			// attachToRoot is false because the list view adds the returned row itself.
			itemWithValues = inf.inflate(_mIdLayout, parent, false);
			holder = new ViewHolder(itemWithValues);
			itemWithValues.setTag(holder);
			Log.d(TAG, "Use new ViewHolder");
		} else {
			// A recycled row still shows the previous track's values, so each setter below has to
			// overwrite or clear its view.
			holder = (ViewHolder) itemWithValues.getTag();
			Log.d(TAG, "Get ViewHolder from TAG");
		}

		// With a null or empty list the row is returned without being filled.
		if (_mLstTracks != null && _mLstTracks.size() > 0) {
			Track track = _mLstTracks.get(position);

			loadHeightImgFromWeb(holder, track);
			addDateAndUsername(holder, track);
			setTrackAscent(holder, track);
			setTrackDescent(holder, track);
			setTrackHeightDifference(holder, track);
			setTrackLength(holder, track);
			setTrackName(holder, track);
			setCourseIcon(holder, track);
			setDistance(holder, track);
			setTrackType(holder, track);
			setVisibilityIcon(holder, track);
		}

		return itemWithValues;
	}

	public void setTracks(List<? extends Track> tracks) {
		// Unchecked cast; the adapter only reads from the list and removes from it, so a list of
		// any Track subtype can be passed.
		this._mLstTracks = (List<Track>) tracks;
		notifyDataSetChanged();
	}

	public void removeTrack(Track track) {
		// Unlike setTracks, this does not call notifyDataSetChanged, so the shown rows do not
		// change through this call alone.
		this._mLstTracks.remove(track);
	}

	// .............................................................................
	// Private
	// .............................................................................

	private void setTrackName(ViewHolder holder, Track track) {
		TextView trackname = holder.getTrackName();
		if (trackname != null) {
			trackname.setText(track.getTrackName());
		}
	}

	private void setTrackLength(ViewHolder holder, Track track) {
		TextView trackLengthText = holder.getTrackLength();
		if (trackLengthText != null) {
			trackLengthText.setText(ViewUtils.formatDoubleValue(track.getLength(), _mApp));
		}
	}

	private void setTrackHeightDifference(ViewHolder holder, Track track) {
		TextView trackHeightDifferenceText = holder.getTrackHeightDifference();
		if (trackHeightDifferenceText != null) {
			// The range is max minus min height, cut to whole meters by the int cast. Example:
			// 812.7 and 400.2 give 412.5, shown as 412.
			double altitudeRange = track.getMaxHeight() - track.getMinHeight();
			String altitudeRangeText = _mApp.getString(R.string.track_meter_short, (int) altitudeRange);
			trackHeightDifferenceText.setText(altitudeRangeText);
		}
	}

	private void setTrackDescent(ViewHolder holder, Track track) {
		TextView trackDescent = holder.getTrackDescent();
		if (trackDescent != null) {
			double totalDescent = track.getTotalDescent();
			// The int cast drops the fraction, so 95.9 is shown as 95.
			String totalDescentText = _mApp.getString(R.string.track_meter_short, (int) totalDescent);
			trackDescent.setText(totalDescentText);
		}
	}

	private void setTrackAscent(ViewHolder holder, Track track) {
		TextView trackAscent = holder.getTrackAscent();
		if (trackAscent != null) {
			double totalAscent = track.getTotalAscent();
			String totalAscentText = _mApp.getString(R.string.track_meter_short, (int) totalAscent);
			trackAscent.setText(totalAscentText);
		}
	}

	private void setVisibilityIcon(ViewHolder holder, Track track) {
		ImageView visibilityIcon = holder.getTrackStatusImg();
		if (visibilityIcon != null) {
			// An icon is only set for RecordedTrack instances that have been uploaded. Any other
			// row shows none, also when it is reused from an uploaded track's row.
			visibilityIcon.setImageDrawable(null);
			if (track instanceof RecordedTrack) {
				RecordedTrack recTrack = (RecordedTrack) track;
				if (recTrack.isUploaded()) {
					if (track.getStatus() == VISIBILITY_PUBLIC) {
						visibilityIcon.setImageResource(R.drawable.gpsiestheme_ic_profile_open);
					} else {
						visibilityIcon.setImageResource(R.drawable.gpsiestheme_ic_profile_locked);
					}
				}
			}
		}
	}

	private void setCourseIcon(ViewHolder holder, Track track) {
		ImageView courseIcon = holder.getCourseImage();
		if (courseIcon != null) {
			if (track.getProperty() == ONE_WAY) {
				// An icon is set on every bind, so a recycled row never keeps the other mode's
				// icon.
				courseIcon.setImageDrawable(_mApp.getResources().getDrawable(R.drawable.gpsiestheme_ic_routemode_oneway));
			} else {
				courseIcon.setImageDrawable(_mApp.getResources().getDrawable(R.drawable.gpsiestheme_ic_routemode_round));
			}
		}
	}

	private void setTrackType(ViewHolder holder, Track track) {
		ImageView trackType = holder.getTrackTypeImage();
		if (trackType != null) {
			List<TrackType> trackTypes = track.getTracktypes();
			// Only the first track type's icon is shown. With no types, no icon is shown.
			if (!trackTypes.isEmpty()) {
				// getResourceId supplies the drawable resource for the first type.
				Drawable icon = _mApp.getResources().getDrawable(trackTypes.get(0).getResourceId());
				trackType.setImageDrawable(icon);
			} else {
				trackType.setImageDrawable(null);
			}
		}
	}

	private void setDistance(ViewHolder holder, Track track) {
		TextView trackDistance = holder.getTrackDistance();
		if (trackDistance != null) {
			// Shows the application's getDistanceTo result for the track's latitude and longitude,
			// formatted by formatDoubleValueKm.
			trackDistance.setText(ViewUtils.formatDoubleValueKm(_mApp.getDistanceTo(track.getPosition().getLatitude(), track.getPosition().getLongitude()), _mApp));
		}
	}

	private void loadHeightImgFromWeb(ViewHolder holder, Track track) {
		final ImageView heightImage = holder.getHeightImage();
		if (heightImage != null) {

			String urlValue = track.getFileId();
			// Map thumbnail URL only for tracks with a file id. A row without one shows no image,
			// and a download still running for the row's earlier track is not applied.

			if (TextUtils.isEmpty(urlValue)) {
				heightImage.setImageDrawable(null);
				_mApp.getImageCache().put(heightImage, null);
				return;
			}

			StringBuilder builFullImageUrl = new StringBuilder();
			builFullImageUrl.append(TAG_RENTAVAN_URL_KEY_CHARTS);
			builFullImageUrl.append(urlValue.substring(TRACK_FILE_ID_BEGIN_INDEX, TRACK_FILE_ID_TWO_LETTERS_INDEX));
			builFullImageUrl.append(TAG_URL_KEY_MAP);
			builFullImageUrl.append(urlValue);
			builFullImageUrl.append(TAG_URL_IMAGE_FILE_ENDING);

			String fullImageUrl = builFullImageUrl.toString();

			Log.d(TAG, "download image from: " + fullImageUrl);

			// The placeholder is only shown when the cache has no bitmap for this URL; the
			// download task starts either way.
			if (!_mApp.getImageCache().hasBitmapSaved(fullImageUrl)) {
				heightImage.setImageResource(R.drawable.rentavan_heightchart_mapthumb_200x140);
			}
			// SERIAL_EXECUTOR runs these tasks one at a time in submission order, so thumbnails
			// load one after another.
			new ImageDownloadTask(_mApp.getImageCache()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, heightImage, fullImageUrl);
		}
	}

	private void addDateAndUsername(ViewHolder holder, Track track) {
		TextView usernameTextView = holder.getTrackUsername();
		TrackUser user = track.getTrackUser();
		// A missing user or an empty user name falls back to the unknown-user text.
		String username =user != null ? user.getUserName() : null;

		if (username == null || username.length() == 0) {
			username = _mApp.getString(R.string.track_unknownUser);
		}

		// Reformats the creation date from the internal pattern to the displayed one, both read
		// from string resources.
		String createdAt = TrackUtils.convertDate(track.getCreatedAt(), _mApp.getString(R.string.dateFormatIntern), _mApp.getString(R.string.dateFormatDisplayed));
		// The resource string takes the date first and the user name second.
		String finalString = _mApp.getString(R.string.track_created_at_from, createdAt, username);
		usernameTextView.setText(finalString);
	}
}
