/*
 * Shows a list of recommended tracks near the device's last known location, filtered by a track
 * type chosen in a spinner above the list. onCreate reads the track type stored in the
 * application, builds the list with its spinner header and starts a search. searchForTracks picks
 * a location, shows the progress view and asks the remote service for recommendations; the reply
 * comes back through onTaskComplete or onTaskError, which hide the progress view again. A spinner
 * change stores the new type and searches again. A long press keeps the track in selectedCardTrack
 * for the actions of the dialog it opens.
 */
package com.rentavan.android.track;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.rentavan.android.RentaVanAbstractActivity;
import com.rentavan.android.RentaVanAlertDialogBuilder;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.domain.Recommendations;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;

import java.util.ArrayList;

public class StreamTrackListActivity extends RentaVanAbstractActivity
		implements AsyncTaskCompleteListener<Recommendations>, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

	private static final String TAG = StreamTrackListActivity.class.getSimpleName();

	/**
	 * Indices of the entries in R.array.myHistoryAction shown by the long-press dialog; onClick
	 * receives the tapped index, so these must follow that array's order.
	 */
	private static final int DIALOG_TRACK_DETAILS = 0;
	private static final int DIALOG_MAP_BTN = 1;
	private static final int DIALOG_SHARE_BTN = 2;
	/**
	 * Number of labels getSpinnerTrackTypePosition scans; the label array it gets must hold at
	 * least this many entries, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static final int TRACK_TYPE_CHOOSER_LENGTH = 5;

	/*
	 * last fetched location, kept across activity instances
	 */
	private static Location lastLocation = null;

	private static final int CHOOSER_JOGGING_POSITION = 3;
	private static final int CHOOSER_BIKE_POSITION = 0;
	private static final int CHOOSER_MOUNTAINBIKING_POSITION = 1;
	private static final int CHOOSER_RACINGBIKE_POSITION = 2;
	private static final int CHOOSER_TREKKING_POSITION = 4;

	private View progressDialog;

	private RentaVanTrackListAdapter adapter;

	private TrackType recommendationTrackType;

	/**
	 * Null until the first long press; onItemLongClick sets it and the dialog actions in onClick,
	 * showMap and shareTrack read it.
	 */
	private Track selectedCardTrack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stream_tracklist);
		// The list's layout is shared with StreamTrackListFragment, so the drawer is added here.
		getLayoutInflater().inflate(R.layout.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		// Must run before searchForTracks, which sends recommendationTrackType with its request.
		setRecommendationTrackType();
		initializeListView();
		progressDialog = findViewById(R.id.progress_dialog);
		progressDialog.setVisibility(View.VISIBLE);
		// If this returns early (no network or no location), it hides the progress view again.
		searchForTracks(false);
	}

	private void setRecommendationTrackType() {
		recommendationTrackType = getRentavanApplication().getTemporaryTracktype();
		setMainBackgroundImg();
	}

	private void initializeListView() {
		ListView trackListView = (ListView) findViewById(R.id.tracklist_view);
		// Inflated with the list as parent but not attached, because addHeaderView below does the
		// attaching.
		View header = getLayoutInflater().inflate(R.layout.streamed_tracklist_header, trackListView, false);

		Spinner preferredTrackTypeSpinner = (Spinner) header.findViewById(R.id.preferred_track_type_chooser);

		// This order fixes each type's spinner position (biking 0 through trekking 4), matching
		// the CHOOSER_*_POSITION constants; positions are found later by comparing these labels.
		String[] trackTypes = {
				getString(TrackType.BIKING.getStringResource()),
				getString(TrackType.MOUNTAINBIKING.getStringResource()),
				getString(TrackType.RACINGBIKE.getStringResource()),
				getString(TrackType.JOGGING.getStringResource()),
				getString(TrackType.TREKKING.getStringResource())
		};

		/*
		 * add header to listview
		 */
		trackListView.addHeaderView(header, null, false);

		/*
		 * SpinnerAdapter
		 */
		ArrayAdapter<String> trackTypeChooserSpinnerAdapter =
				new ArrayAdapter<>(this, R.layout.streamed_preferred_tracktype_spinner_item, trackTypes);
		preferredTrackTypeSpinner.setAdapter(trackTypeChooserSpinnerAdapter);
		// The listener is set before the setSelection call below, so selecting the stored type can
		// reach onItemSelected, which starts a search only when the type differs from the stored
		// one.
		preferredTrackTypeSpinner.setOnItemSelectedListener(this);

		/*
		 * ListviewAdapter
		 */
		adapter = new RentaVanTrackListAdapter(getRentavanApplication(), new ArrayList<Track>(),
				R.layout.streamed_tracklist_default);
		// The adapter starts empty; onTaskComplete fills it once the remote request returns.
		trackListView.setAdapter(adapter);
		trackListView.setOnItemClickListener(this);
		trackListView.setOnItemLongClickListener(this);

		preferredTrackTypeSpinner.setSelection(
				getSpinnerTrackTypePosition(getRentavanApplication().getTemporaryTracktype(), trackTypes)
		);
	}

	/**
	 * @return position depending on main {@link TrackType}
	 */
	int getSpinnerTrackTypePosition(TrackType trackType, String[] trackTypes) {
		// Labels are compared case-insensitively and the last match wins; with no match the result
		// stays 0, the biking entry. Example: for JOGGING its label equals trackTypes[3], so 3 is
		// returned.
		int spinnerTrackTypePosition = 0;
		for (int i = 0; i < TRACK_TYPE_CHOOSER_LENGTH; i++) {
			String type = trackTypes[i];
			if (type.equalsIgnoreCase(getString(trackType.getStringResource()))) {
				spinnerTrackTypePosition = i;
			}
		}
		return spinnerTrackTypePosition;
	}

	private void setMainBackgroundImg() {
		DrawerLayout mainLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mainLayout.setBackgroundResource(getRentavanApplication().getBackgroundResourceId());
	}

	/**
	 * Search for tracks with last location
	 */
	private void searchForTracks(boolean reload) {

		/* Check Network availability */
		if (!getRentavanApplication().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.check_connection), Toast.LENGTH_LONG).show();
			progressDialog.setVisibility(View.INVISIBLE);
			return;
		}

		Location currentLocation;
		// A reload reuses the static cached location when present and only otherwise asks the
		// application; a plain search always takes the application's location and caches it.
		if (reload) {
			if (lastLocation != null) {
				currentLocation = lastLocation;
			} else {
				/* try to restore last location from Application Object */
				currentLocation = lastLocation = getRentavanApplication().getLastLocation();
				if (currentLocation == null) {
					showAlertDialog(getString(R.string.error_fetch_location));
					progressDialog.setVisibility(View.INVISIBLE);
					return;
				}
			}
		} else {
			currentLocation = getRentavanApplication().getLastLocation();
			if (currentLocation == null) {
				showAlertDialog(getString(R.string.error_fetch_location));
				progressDialog.setVisibility(View.INVISIBLE);
				return;
			} else {
				lastLocation = currentLocation;
			}
		}

		// Shown again because the menu and spinner paths call this while the progress view is
		// hidden.
		progressDialog.setVisibility(View.VISIBLE);

		double lat = currentLocation.getLatitude();
		double lon = currentLocation.getLongitude();

		// This activity is the listener, so the reply arrives in onTaskComplete or onTaskError.
		getRentavanApplication().getRemoteService()
						.getRecommendationsForTrackType(lat, lon, recommendationTrackType, this);
	}

	/**
	 * show TrackDetailsTextActivity with selected track
	 */
	private void showTrackDetailsText(Track selectedTrack) {
		Intent trackDetailsIntent = new Intent(this, TrackDetailsTextActivity.class);
		trackDetailsIntent.putExtra("fileId", selectedTrack.getFileId());
		trackDetailsIntent.putExtra("track_name", selectedTrack.getTrackName());
		startActivity(trackDetailsIntent);
	}

	private void showMap() {
		Intent intent = new Intent(this, TrackDetailsMapActivity.class);
		// Only reached from the long-press dialog, after onItemLongClick has set
		// selectedCardTrack.
		intent.putExtra("track_id", selectedCardTrack.getFileId());
		startActivity(intent);
	}

	private void shareTrack() {
		// The quoted name and the link built from the file id fill the two placeholders of
		// track_share_msg_body.
		String trackName = "\"" + selectedCardTrack.getTrackName() + "\"";
		String trackUrl = "https://www.trackshare.example/map.do?fileId=" + selectedCardTrack.getFileId();
		String message = getString(R.string.track_share_msg_body, trackName, trackUrl);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Html.fromHtml turns the string's markup into plain text, matching the text/plain type of
		// the send intent.
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message).toString());
		startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_title)));
	}

	@Override
	public void onTaskComplete(Recommendations result) {
		// The request may finish after the user has left; a finishing activity's views are then
		// left alone.
		if (isFinishing()) {
			return;
		}

		progressDialog.setVisibility(View.INVISIBLE);
		Log.d(TAG, "RentaVan-Server-Response for track list was successful!");

		adapter.setTracks(result);
	}

	@Override
	public void onTaskError(RentaVanErrorResponse<Recommendations> error) {
		if (isFinishing()) {
			return;
		}

		progressDialog.setVisibility(View.INVISIBLE);
		// Errors are only logged, so the list keeps whatever it showed before.
		Log.i(TAG, "RentaVan-Server-Response for track list failed! Error Code: " + error.getHttpErrorCode());
	}

	/**
	 * shows a location request dialog with the given message
	 */
	private void showAlertDialog(String message) {
		new RentaVanAlertDialogBuilder(this)
				.setTitle(R.string.dialog_title_request_location)
				.setMessage(message)
				.setNegativeButton(R.string.dialog_ok_btn, null)
				.create().show();
	}

	private void showExitDialog() {
		new RentaVanAlertDialogBuilder(this)
				.setTitle(R.string.dialog_exit_app_header)
				.setMessage(R.string.dialog_exit_app_msg)
				.setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						// After finish(), System.exit(0) ends the whole process, not only this
						// activity.
						System.exit(0);
					}
				})
				.setNegativeButton(R.string.dialog_cancel_btn, null)
				.create().show();
	}

	/**
	 * Intercept Back-Button and show exit-dialog
	 */
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		// Returning true consumes the back key-up, so the default back handling does not close the
		// activity behind the dialog.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
			showExitDialog();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Locate takes a fresh location from the application, while reload may reuse the cached
		// one.
		if (item.getItemId() == R.id.action_locate) {
			searchForTracks(false);
		} else if (item.getItemId() == R.id.action_reload) {
			searchForTracks(true);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getMenuId() {
		return R.menu.streamed_tracklist;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With a header view the list wraps the adapter, so getItem(position) already skips the
		// header row and returns the right track.
		Track selectedTrack = (Track) parent.getAdapter().getItem(position);
		showTrackDetailsText(selectedTrack);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The stored type is compared with the one parsed from the selected label; only a real
		// change stores it, refreshes recommendationTrackType and the background, and searches
		// again.
		TrackType oldTracktype = getRentavanApplication().getTemporaryTracktype();
		TrackType newTracktype = TrackType.getForSourceString((String) parent.getSelectedItem(), getApplicationContext());
		if (!oldTracktype.equals(newTracktype)) {
			Log.v(TAG, "changed tracktype to " + parent.getSelectedItem());
			getRentavanApplication().setTemporaryTrackType(newTracktype);
			setRecommendationTrackType();
			searchForTracks(false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		/* noop */
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectedCardTrack = (Track) parent.getAdapter().getItem(position);
		AlertDialog dialog = new RentaVanAlertDialogBuilder(this, false)
				.setTitle(selectedCardTrack.getTrackName())
				.setItems(getApplication().getResources().getStringArray(R.array.myHistoryAction), this)
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Returning true consumes the long press, so onItemClick does not also open the details.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped entry's index; an index without a case does nothing.
		switch (which) {
			case DIALOG_TRACK_DETAILS:
				showTrackDetailsText(selectedCardTrack);
				break;
			case DIALOG_MAP_BTN:
				showMap();
				break;
			case DIALOG_SHARE_BTN:
				TrackUtils.shareTrack(selectedCardTrack, this);
				break;
		}
	}
}
