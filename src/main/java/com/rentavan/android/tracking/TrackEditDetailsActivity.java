/*
 * Shows one recorded track in an editable form and writes the edits back through the track content
 * provider. onCreate builds the form: one checkbox per enum constant for attributes,
 * characteristics, road beds and terrain types, and a radio group for classifications. It then
 * starts a cursor loader over all tracks. The first cursor delivered picks either the row matching
 * the intent's track id or the last row, and fills the form from it. saveTrack copies the form
 * into the shared track object and a ContentValues update, storing each multi-choice section as
 * comma-separated enum ordinals; it runs on every pause and, with upload, from the menu, while
 * upload progress returns through the listener callbacks that drive one progress dialog.
 */
package com.rentavan.android.tracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.rentavan.android.RentaVanBaseActivity;
import com.rentavan.android.RentaVanErrorDialog;
import com.rentavan.android.R;
import com.rentavan.android.database.DatabaseService;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.imprint.ImprintActivity;
import com.rentavan.android.preference.PrefActivity;
import com.rentavan.android.track.TrackDetailsMapActivity;
import com.rentavan.android.track.TrackTypeButton;
import com.rentavan.android.track.TrackUtils;
import com.rentavan.android.upload.UploadStatusListener;
import com.rentavan.android.widget.CheckboxRobotoRegularLight;
import com.rentavan.android.widget.FlowLayout;
import com.rentavan.android.widget.RadioButtonRobotoRegularLight;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callback, section-header click listener and upload status listener, so
 * all of them share the track and form fields below.
 */
public class TrackEditDetailsActivity extends RentaVanBaseActivity implements UploadStatusListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Intent extra key holding the id of the track to edit; without it the last row of the track
	 * cursor is edited.
	 */
	public static final String EXTRA_TRACKID = "trackId";

	private static final String TAG = "TrackEditDetailsActivity";

	/**
	 * Status values stored for the two visibility choices; saveTrack writes one of them and
	 * getLocalVisibilityId maps them back to radio button ids.
	 */
	private static final int VISIBILITY_PUBLIC = 1;

	private static final int VISIBILITY_PRIVATE = 3;

	private EditText routeName, routeDescription;

	/**
	 * The track being edited, null until the first cursor arrives; onLoadFinished, saveTrack and
	 * the upload calls all key off it.
	 */
	private RecordedTrack track;

	private TrackTypeButton trackTypeButton;

	private RadioGroup visibility;

	/**
	 * Flow layouts that hold each section's choices; openCloseView toggles their visibility.
	 */
	private FlowLayout trackAttributeView, trackCharacteristicView, trackRoadBedView, trackTerrainTypesView,trackClassificationView;

	/**
	 * Radio group built in code with one button per TrackClassification, each tagged with its
	 * constant, so at most one classification is chosen.
	 */
	private RadioGroup allTrackClassifications;

	/**
	 * One checkbox per TrackAttribute in values() order, each tagged with its constant; saving and
	 * loading match boxes by tag, not by position.
	 */
	private final List<CheckBox> allTrackAttributes = new ArrayList<>();

	private final List<CheckBox> allTrackCharacteristics = new ArrayList<>();

	private final List<CheckBox> allTrackRoadBeds = new ArrayList<>();

	/**
	 * Checkboxes for the TrackRoad constants; this section uses terrain-type view ids but is
	 * stored under the track_road column.
	 */
	private final List<CheckBox> allTrackTerrainTypes = new ArrayList<>();

	/**
	 * Section header labels; they receive the clicks and show the open or closed arrow.
	 */
	private TextView trackAttributesBtn, trackCharacteristicsViewBtn, trackRoadBedsViewBtn,trackTerrainTypesViewBtn,trackClassificationsViewBtn;

	/**
	 * Stays null when the intent has no extras or no such extra, which makes _uiTrackLoaded use
	 * the last row.
	 */
	private String trackId;

	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_track_edit_details);

		routeName = (EditText) findViewById(R.id.edit_route_name);
		routeDescription = (EditText) findViewById(R.id.edit_route_desc);
		visibility = (RadioGroup) findViewById(R.id.route_visibility);
		scrollView = (ScrollView)findViewById(R.id.edit_details_scroll);

		findViewById(R.id.track_type_member_divider).setBackgroundColor(getResources().getColor(R.color.gps_grey_light));

		// Created before the loader starts; _uiTrackLoaded dismisses it, and the upload callbacks
		// show and dismiss it again.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		trackTypeButton = new TrackTypeButton(this, findViewById(R.id.track_types));
		// Runs before the loader starts, because loading the track looks up the checkboxes and
		// radio buttons created here.
		initializeTrackProperties();

		// read the track id from the intent, if given
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			trackId = bundle.getString(EXTRA_TRACKID);
		}

		// start loading the recorded track
		getSupportLoaderManager().initLoader(1, null, this);

		// add toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Non-null here because a toolbar was just installed as the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		// Saves without uploading each time the activity leaves the foreground, so edits persist
		// even when the screen is simply closed; the notify then reaches observers of the whole
		// track URI, not only this row.
		saveTrack(false);
		getContentResolver().notifyChange(TrackProvider.TRACK_URI, null);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.track_edit_details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds all five choice sections; each also wires its header label to onClick so it can be
	 * collapsed.
	 */
	private void initializeTrackProperties() {
		initAttributes();
		initOfficialTrack();
		initCharacteristic();
		initRoadBed();
		initTerrainTypes();
	}

	/**
	 * Adds one checkbox per TrackRoad to the terrain-type layout; the tag is what setTrackRoad and
	 * setRoadsChecked read.
	 */
	private void initTerrainTypes() {
		trackTerrainTypesView = (FlowLayout) findViewById(R.id.track_terrain_type);
		trackTerrainTypesViewBtn = (TextView) findViewById(R.id.track_terrain_type_lbl);
		trackTerrainTypesViewBtn.setOnClickListener(this);
		for (TrackRoad trackRoad : TrackRoad.values()) {
			final CheckboxRobotoRegularLight checkBox = new CheckboxRobotoRegularLight(this);
			checkBox.setText(trackRoad.getStringResource());
			checkBox.setTextColor(getResources().getColor(R.color.grey_dark));
			checkBox.setTag(trackRoad);
			trackTerrainTypesView.addView(checkBox);
			allTrackTerrainTypes.add(checkBox);
		}

	}

	private void initRoadBed() {
		trackRoadBedView = (FlowLayout) findViewById(R.id.track_roadbed);
		trackRoadBedsViewBtn = (TextView) findViewById(R.id.track_roadbed_lbl);
		trackRoadBedsViewBtn.setOnClickListener(this);
		for (TrackRoadbed trackRoadbed : TrackRoadbed.values()) {
			final CheckboxRobotoRegularLight checkBox = new CheckboxRobotoRegularLight(this);
			checkBox.setText(trackRoadbed.getStringResource());
			checkBox.setTextColor(getResources().getColor(R.color.grey_dark));
			checkBox.setTag(trackRoadbed);
			trackRoadBedView.addView(checkBox);
			allTrackRoadBeds.add(checkBox);
		}
	}

	private void initCharacteristic() {
		trackCharacteristicView = (FlowLayout) findViewById(R.id.track_characters);
		trackCharacteristicsViewBtn = (TextView) findViewById(R.id.track_characters_lbl);
		trackCharacteristicsViewBtn.setOnClickListener(this);
		for (TrackCharacter trackCharacter : TrackCharacter.values()) {
			final CheckboxRobotoRegularLight checkBox = new CheckboxRobotoRegularLight(this);
			checkBox.setText(trackCharacter.getStringResource());
			checkBox.setTextColor(getResources().getColor(R.color.grey_dark));
			checkBox.setTag(trackCharacter);
			trackCharacteristicView.addView(checkBox);
			allTrackCharacteristics.add(checkBox);
		}
	}

	/**
	 * Unlike the checkbox sections, the buttons go into a new RadioGroup that is itself placed in
	 * the flow layout, so the group enforces a single choice.
	 */
	private void initOfficialTrack() {
		trackClassificationView = (FlowLayout) findViewById(R.id.track_official);
		trackClassificationsViewBtn = (TextView) findViewById(R.id.track_official_lbl);
		trackClassificationsViewBtn.setOnClickListener(this);
		allTrackClassifications = new RadioGroup(this);
		for (TrackClassification trackClassification: TrackClassification.values()) {
			final RadioButtonRobotoRegularLight radioButton = new RadioButtonRobotoRegularLight(this);
			radioButton.setText(trackClassification.getStringResource());
			radioButton.setTextColor(getResources().getColor(R.color.grey_dark));
			radioButton.setTag(trackClassification);
			allTrackClassifications.addView(radioButton);
		}
		trackClassificationView.addView(allTrackClassifications);


	}

	private void initAttributes() {
		trackAttributeView = (FlowLayout) findViewById(R.id.track_search_properties);
		trackAttributesBtn = (TextView) findViewById(R.id.track_properties_lbl);
		trackAttributesBtn.setOnClickListener(this);
		for (TrackAttribute trackAttribute : TrackAttribute.values()) {
			final CheckboxRobotoRegularLight checkBox = new CheckboxRobotoRegularLight(this);
			checkBox.setText(trackAttribute.getStringResource());
			checkBox.setTextColor(getResources().getColor(R.color.grey_dark));
			checkBox.setTag(trackAttribute);
			trackAttributeView.addView(checkBox);
			allTrackAttributes.add(checkBox);
		}

	}

	/**
	 * Fills the two summary lines. A circular or one-way label appears only for uploaded tracks
	 * with a non-zero status: status 1 selects circular and any other non-zero value one way, so
	 * status 3 on an uploaded track shows one way.
	 */
	private void setTrackQuickView() {

		final StringBuilder sb = new StringBuilder();

		String trackType = "";
		if (track.isUploaded() && track.getStatus() != 0) {
			trackType = (track.getStatus() == 1 ? getString(R.string.track_circular) : getString(R.string.track_one_way)) + " " + getString(R.string.pipe)
					+ " ";
		}

		// The length goes through the track_double_km format resource and the point count through
		// track_geo_coordinates; the type label, when present, ends with its own pipe separator.
		sb.append(getString(R.string.track_double_km, track.getLength())).append(" ").append(getString(R.string.pipe)).append(" ").append(trackType);
		sb.append(getString(R.string.track_geo_coordinates, track.getCountTrackpoints()));

		((TextView) findViewById(R.id.track_quick_view_top)).setText(sb.toString());
		final StringBuilder trackDate = new StringBuilder();
		// The creation date is converted from the internal date format resource to the displayed
		// one before being formatted.
		trackDate.append(getString(R.string.track_created_at, (TrackUtils.convertDate(track.getCreatedAt(), getString(R.string.dateFormatIntern),
				getString(R.string.dateFormatDisplayed)))));

		((TextView) findViewById(R.id.track_quick_view_bottom)).setText(trackDate.toString());

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save_upload:
				// Saves first, then starts the upload of the just-saved track.
				saveTrack(true);
				return true;
			case R.id.action_delete: {
				deleteTrack();
				return true;
			}
			case R.id.action_help:
				HelpActivity.showHelp(this, TAG);
				return true;
			case R.id.action_imprint: {
				startActivity(new Intent(this, ImprintActivity.class));
				return true;
			}
			// Up closes the screen; onPause then saves the form.
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_map:
				// Needs a loaded track with an id; the name passed is the current trimmed text of
				// the name field, which may not be saved yet.
				if (track != null && !TextUtils.isEmpty(track.getId())) {
					final Intent intent = new Intent(this, TrackDetailsMapActivity.class);
					intent.putExtra("track_id", track.getId());
					intent.putExtra("track_name", routeName.getText().toString().trim());
					startActivityFromChild(this, intent, 0);
				}
				return true;
			case R.id.action_preference:
				startActivity(new Intent(this, PrefActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * The track is deleted only after the user confirms; finishing then leads to onPause, whose
	 * save addresses the deleted row by its id.
	 */
	private void deleteTrack() {
		RentaVanErrorDialog.showConfirmDialog(this, R.string.dialog_delete_track_title, R.string.dialog_delete_track_message, new RentaVanErrorDialog.ConfirmHolderA() {

			@Override
			public void onYes() {
				getRentavanApplication().getDatabaseService().deleteRecordedTrack(track);
				finish();
			}
		});

	}

	// ----- track loading

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// No projection, selection or sort order, so the cursor holds every stored track in the
		// provider's default order and _uiTrackLoaded picks the row itself.
		return new CursorLoader(this, TrackProvider.TRACK_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		// A null cursor is ignored and the current view state is kept, and so is a cursor handed
		// back once the track is shown: the loader redelivers the rows of its first query on every
		// start, which would put back values edited since.
		if (cursor == null || track != null) {
			return;
		}
		// track loaded, show it

		_uiTrackLoaded(cursor);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
	}

	/**
	 * Positions the cursor on the track to show, builds the track object from that row and fills
	 * every form field from the same row. With no id the last row is used; with an id the rows are
	 * scanned from the first until the id column matches. An id that is not found, or an empty
	 * cursor without an id, shows a toast and finishes the activity.
	 */
	private void _uiTrackLoaded(final Cursor cursor) {
		if (trackId == null) {
			// no track id given, load newest track
			track = null;
			if (!cursor.moveToLast()) {
				Toast.makeText(getApplication(), R.string.errorLoadingNewestTrack, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		else if ((track == null) || (!track.getId().equals(trackId))) {
			// track id changed
			boolean found = false;
			track = null;
			cursor.moveToFirst();
			do {
				if (cursor.getString(cursor.getColumnIndex("id")).equals(trackId)) {
					found = true;
					break;
				}
			}
			while (cursor.moveToNext()); // find track

			if (!found) {
				Toast.makeText(getApplication(), getString(R.string.errorLoadingTrackWithId) + trackId, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		// Reached with the cursor on the chosen row, so loadTrackFromCursor reads that row.
		if (track == null) {
			track = DatabaseService.loadTrackFromCursor(cursor, this);
		}

		setTrackQuickView();

		// Track types are stored as comma-separated TrackType ordinals, so "0,2" selects
		// values()[0] and values()[2] on the type button.
		final String typeString = cursor.getString(cursor.getColumnIndex("types"));
		final TrackType[] trackTypes = TrackType.values();
		if (!TextUtils.isEmpty(typeString)) {
			final String[] typeInt = typeString.split(",");
			for (final String type : typeInt) {
				final int index = Integer.parseInt(type);
				trackTypeButton.selectTrackType(trackTypes[index]);
			}
		}

		// Each loader reads its own column from the same row and only checks boxes; the boxes
		// start unchecked because they were just created.
		loadTrackAttributesFromDataBase(cursor);
		loadTrackClassificationsFromDataBase(cursor);
		loadTrackCharacteristicsFromDataBase(cursor);
		loadTrackRoadBedsFromDataBase(cursor);
		loadTrackRoadsFromDataBase(cursor);

		routeName.setText(track.getTrackName());
		routeDescription.setText(track.getDescription());

		// Status 1 checks the public button, 3 the private one, and any other value falls back to
		// public.
		visibility.check(getLocalVisibilityId(track.getStatus()));

		progressDialog.dismiss();

	}

	/**
	 * Copies the form into the track object and into one ContentValues update, then writes it to
	 * the track's row. It does nothing until a track has loaded, so a pause before the first
	 * cursor writes nothing. With doUpload set, the upload starts only after the row is updated.
	 */
	void saveTrack(final boolean doUpload) {

		if (track == null) {
			return;
		}
		final ContentValues values = new ContentValues();

		// name of the track
		track.setTrackName(routeName.getText().toString().trim());
		values.put("name", track.getTrackName());

		// description of the track
		track.setDescription(routeDescription.getText().toString().trim());
		values.put("description", track.getDescription());

		// track visibility
		if (visibility.getCheckedRadioButtonId() == R.id.visible_for_all) {
			track.setStatus(VISIBILITY_PUBLIC);
		}
		else {
			track.setStatus(VISIBILITY_PRIVATE);
		}
		values.put("visibility", track.getStatus());

		// Joins the selected type ordinals with commas and drops the trailing comma, so ordinals 1
		// and 4 give "1,4"; with no selection the string stays empty.
		final StringBuilder sb = new StringBuilder();
		for (final TrackType type : trackTypeButton.getSelectedTrackTypes()) {
			sb.append(type.ordinal());
			sb.append(',');
		}
		if (trackTypeButton.getSelectedTrackTypes().size() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		values.put("types", sb.toString());
		track.setTracktypes(trackTypeButton.getSelectedTrackTypes());

		setTrackProperties(values);

		final Uri uri;
		// With no track id the update goes to the row picked in _uiTrackLoaded (the newest track
		// then), so a track deleted here meanwhile does not hand its values to the next newest.
		if (TextUtils.isEmpty(trackId)) {
			uri = Uri.withAppendedPath(TrackProvider.TRACK_URI, track.getId());
		}
		else {
			uri = Uri.withAppendedPath(TrackProvider.TRACK_URI, trackId);
		}
		// No selection is passed; the id appended to the URI is the only row identifier given to
		// the provider.
		getContentResolver().update(uri, values, null, null);

		if (doUpload) {
			new TrackUploadService(this, this, track).initUpload();
		}
	}

	/**
	 * Each setter writes its own column key and the matching list on track, so their order does
	 * not matter.
	 */
	private void setTrackProperties(final ContentValues values) {
		setTrackAttributes(values);
		setTrackClassifications(values);
		setTrackCharacteristics(values);
		setTrackRoadBeds(values);
		setTrackRoad(values);
	}

	/**
	 * Request code checked in onActivityResult: RESULT_OK starts the upload again with the current
	 * track, and RESULT_CANCELED shows a toast.
	 */
	protected static final int REQUEST_ID_UPLOAD = 1;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_ID_UPLOAD) {
			if (resultCode == Activity.RESULT_OK) {
				new TrackUploadService(this, this, track).initUpload();
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, R.string.dialog_upload_canceled, Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ----- progress dialog
	private ProgressDialog progressDialog;

	// ----- upload listener and callbacks

	@Override
	public void onUploadFinished(final String uploadedTrackId) {
		// The toast is shown even when finishing; only the dialog and the opening of the uploaded
		// track are skipped then.
		Toast.makeText(getBaseContext(), R.string.dialog_on_Upload_track_complete_msg, Toast.LENGTH_SHORT).show();
		if (isFinishing()) {
			return;
		}
		progressDialog.dismiss();
		TrackUploadService.openUploadedTrack(this, uploadedTrackId);
	}

	@Override
	public void onUploadFailed(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		if (isFinishing()) {
			return;
		}
		progressDialog.dismiss();
	}

	@Override
	public void onUploadStarted() {
		// Skips showing the dialog on a finishing activity, just as the other callbacks skip
		// dismissing it.
		if (isFinishing()) {
			return;
		}
		progressDialog.setMessage(getString(R.string.dialog_progress_uploading_track));
		progressDialog.show();
	}

	@Override
	public void onLoginFailed() {
		if (isFinishing()) {
			return;
		}
		progressDialog.dismiss();
		// The progress dialog is closed before the login dialog opens.
		TrackUploadService.createLoginDialog(this);
	}

	@Override
	public void uploadProgress(final int progress) {
		// Not guarded by isFinishing; it only updates the dialog's progress value.
		progressDialog.setProgress(progress);
	}

	@Override
	public void onClick(View v) {
		// Each section header toggles its own flow layout; only road beds and terrain types scroll
		// to the bottom when opened.
		switch (v.getId()) {
			case R.id.track_properties_lbl:
				openCloseView(trackAttributesBtn,trackAttributeView,false);
				break;
			case R.id.track_roadbed_lbl:
				openCloseView(trackRoadBedsViewBtn,trackRoadBedView,true);
				break;
			case R.id.track_characters_lbl:
				openCloseView(trackCharacteristicsViewBtn,trackCharacteristicView,false);
				break;
			case R.id.track_terrain_type_lbl:
				openCloseView(trackTerrainTypesViewBtn,trackTerrainTypesView,true);
				break;
			case R.id.track_official_lbl:
				openCloseView(trackClassificationsViewBtn,trackClassificationView,false);
				break;
		}

	}

	/**
	 * Hides a visible section and shows the down arrow, or shows a hidden one with the up arrow.
	 * The scroll is posted rather than called directly, so it runs after the current pass, once
	 * the opened section has been laid out and adds to the scroll height.
	 */
	private void openCloseView(TextView textView, FlowLayout flowLayout,boolean scrollDown) {
		if(flowLayout.getVisibility() == View.VISIBLE) {
			flowLayout.setVisibility(View.GONE);
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					textView.getResources().getDrawable(R.drawable.gpsiestheme_ic_arrowdown), null);

		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					textView.getResources().getDrawable(R.drawable.gpsiestheme_ic_arrowup), null);
			flowLayout.setVisibility(View.VISIBLE);
			if(scrollDown) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}

		}
	}


	/**
	 * Stores the checked TrackRoad ordinals in checkbox order, which is values() order, so
	 * checking ordinals 3 and 0 still gives "0,3".
	 */
	private void setTrackRoad(ContentValues values) {
		final List<TrackRoad> checkedTrackRoads = new ArrayList<>();
		for (CheckBox checkbox : allTrackTerrainTypes) {
			if (checkbox.isChecked()) {
				checkedTrackRoads.add((TrackRoad) checkbox.getTag());
			}
		}
		// When no box is checked, "track_road" is written empty and the track gets the empty list,
		// so boxes unchecked since the last save stay unchecked. The same holds for the other
		// multi-choice sections.
		if (!checkedTrackRoads.isEmpty()) {

			final StringBuilder stringBuilder = new StringBuilder();
			for (final TrackRoad road : checkedTrackRoads) {

				stringBuilder.append(road.ordinal()).append(",");
			}

			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			values.put("track_road", stringBuilder.toString());
			track.setTrackRoads(checkedTrackRoads);
		}
		else {
			values.put("track_road", "");
			track.setTrackRoads(checkedTrackRoads);
		}
	}

	/**
	 * Same encoding as setTrackRoad, under the track_road_bed column.
	 */
	private void setTrackRoadBeds(final ContentValues values) {
		final List<TrackRoadbed> checkedTrackRoadBeds = new ArrayList<>();
		for (CheckBox checkbox : allTrackRoadBeds) {
			if (checkbox.isChecked()) {
				checkedTrackRoadBeds.add((TrackRoadbed) checkbox.getTag());
			}
		}
		if (!checkedTrackRoadBeds.isEmpty()) {

			final StringBuilder stringBuilder = new StringBuilder();
			for (final TrackRoadbed trackRoadbed : checkedTrackRoadBeds) {

				stringBuilder.append(trackRoadbed.ordinal()).append(",");
			}

			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			values.put("track_road_bed", stringBuilder.toString());
			track.setTrackRoadbeds(checkedTrackRoadBeds);
		}
		else {
			values.put("track_road_bed", "");
			track.setTrackRoadbeds(checkedTrackRoadBeds);
		}
	}

	/**
	 * Same encoding as setTrackRoad, under the track_characteristics column.
	 */
	private void setTrackCharacteristics(final ContentValues values) {
		final List<TrackCharacter> checkedTrackCharacteristics = new ArrayList<>();
		for (CheckBox checkbox : allTrackCharacteristics) {
			if (checkbox.isChecked()) {
				checkedTrackCharacteristics.add((TrackCharacter) checkbox.getTag());
			}
		}
		if (!checkedTrackCharacteristics.isEmpty()) {

			final StringBuilder stringBuilder = new StringBuilder();
			for (final TrackCharacter trackCharacter : checkedTrackCharacteristics) {

				stringBuilder.append(trackCharacter.ordinal()).append(",");
			}

			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			values.put("track_characteristics", stringBuilder.toString());
			track.setTrackCharacters(checkedTrackCharacteristics);
		}
		else {
			values.put("track_characteristics", "");
			track.setTrackCharacters(checkedTrackCharacteristics);
		}
	}

	/**
	 * At most one button is checked, so the loop stops at the first checked one and stores its
	 * single ordinal. With none checked, the track_classifications key is left out of the update
	 * and the track's classification list is not set, so the stored value stays as it was.
	 */
	private void setTrackClassifications(final ContentValues values) {
		final List<TrackClassification> checkedTrackClassifications = new ArrayList<>();
		for (int i = 0; i < allTrackClassifications.getChildCount(); i++) {
			RadioButton view = (RadioButton) allTrackClassifications.getChildAt(i);
			if (view.isChecked()) {
				checkedTrackClassifications.add((TrackClassification) view.getTag());
				values.put("track_classifications", String.valueOf(checkedTrackClassifications.get(0).ordinal()));
				track.setTrackClassifications(checkedTrackClassifications);
				break;
			}
		}

	}

	/**
	 * Same encoding as setTrackRoad, under the attributes column.
	 */
	private void setTrackAttributes(final ContentValues values) {

		final List<TrackAttribute> checkedTrackAttributes = new ArrayList<>();
		for (CheckBox checkbox : allTrackAttributes) {
			if (checkbox.isChecked()) {
				checkedTrackAttributes.add((TrackAttribute) checkbox.getTag());
			}
		}

		if (!checkedTrackAttributes.isEmpty()) {
			final StringBuilder stringBuilder = new StringBuilder();

			for (final TrackAttribute trackAttribute : checkedTrackAttributes) {

				stringBuilder.append(trackAttribute.ordinal()).append(",");
			}

			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			values.put("attributes", stringBuilder.toString());

			track.setTrackAttributes(checkedTrackAttributes);

		}
		else {
			values.put("attributes", "");
			track.setTrackAttributes(checkedTrackAttributes);
		}
	}


	/**
	 * Reverses setTrackRoad: it splits the stored string on commas, parses each part as an ordinal
	 * and indexes TrackRoad.values(), so "0,3" checks the boxes tagged values()[0] and
	 * values()[3]. A null or empty column leaves every box unchecked.
	 */
	private void loadTrackRoadsFromDataBase(Cursor c) {
		final String typeString = c.getString(c.getColumnIndex("track_road"));
		final ArrayList<TrackRoad> trackRoads = new ArrayList<>();
		final TrackRoad[] allTracRoads = TrackRoad.values();

		if (!TextUtils.isEmpty(typeString)) {
			final String[] typeInt = typeString.split(",");
			for (final String type : typeInt) {
				final int index = Integer.parseInt(type);
				trackRoads.add(allTracRoads[index]);

			}
			setRoadsChecked(trackRoads);
		}
	}

	private void loadTrackRoadBedsFromDataBase(final Cursor c) {
		final String typeString = c.getString(c.getColumnIndex("track_road_bed"));
		final ArrayList<TrackRoadbed> trackRoadbeds = new ArrayList<>();
		final TrackRoadbed[] allTracRoadbeds = TrackRoadbed.values();

		if (!TextUtils.isEmpty(typeString)) {
			final String[] typeInt = typeString.split(",");
			for (final String type : typeInt) {
				final int index = Integer.parseInt(type);
				trackRoadbeds.add(allTracRoadbeds[index]);

			}
			setRoadBedsChecked(trackRoadbeds);
		}

	}

	private void loadTrackCharacteristicsFromDataBase(final Cursor c) {
		final String typeString = c.getString(c.getColumnIndex("track_characteristics"));
		final ArrayList<TrackCharacter> trackCharacters = new ArrayList<>();
		final TrackCharacter[] trackCharacterArray = TrackCharacter.values();

		if (!TextUtils.isEmpty(typeString)) {
			final String[] typeInt = typeString.split(",");
			for (final String type : typeInt) {
				final int index = Integer.parseInt(type);
				trackCharacters.add(trackCharacterArray[index]);

			}
			setTrackCharacteristicsChecked(trackCharacters);
		}

	}

	/**
	 * The column holds a single ordinal, so "2" checks the radio button tagged
	 * TrackClassification.values()[2].
	 */
	private void loadTrackClassificationsFromDataBase(final Cursor c) {
		final String typeString = c.getString(c.getColumnIndex("track_classifications"));
		final TrackClassification[] trackClassifications = TrackClassification.values();
		if (!TextUtils.isEmpty(typeString)) {
			setTrackClassificationsChecked(trackClassifications[Integer.parseInt(typeString)]);
		}
	}


	/**
	 * Same parsing as loadTrackRoadsFromDataBase, applied to the attributes column.
	 */
	private void loadTrackAttributesFromDataBase(final Cursor c) {
		final String typeString = c.getString(c.getColumnIndex("attributes"));
		final ArrayList<TrackAttribute> trackAttributes = new ArrayList<>();
		final TrackAttribute[] trackAttributeArray = TrackAttribute.values();
		if (!TextUtils.isEmpty(typeString)) {
			final String[] typeInt = typeString.split(",");
			for (final String type : typeInt) {
				final int index = Integer.parseInt(type);
				trackAttributes.add(trackAttributeArray[index]);
			}
			setTrackAttributeChecked(trackAttributes);
		}
	}

	/**
	 * Checks every box whose tag equals a listed constant; nothing is unchecked here, so the
	 * result relies on the boxes starting unchecked.
	 */
	private void setRoadsChecked(ArrayList<TrackRoad> roads) {
		for (TrackRoad roadCheck : roads) {
			for (final CheckBox checkBox : allTrackTerrainTypes) {
				if (checkBox.getTag().equals(roadCheck)) {
					checkBox.setChecked(true);
				}
			}
		}
	}

	private void setRoadBedsChecked(ArrayList<TrackRoadbed> roadbeds) {
		for (TrackRoadbed roadbedCheck : roadbeds) {
			for (final CheckBox checkBox : allTrackRoadBeds) {
				if (checkBox.getTag().equals(roadbedCheck)) {
					checkBox.setChecked(true);
				}
			}
		}
	}

	private void setTrackCharacteristicsChecked(ArrayList<TrackCharacter> trackCharacters) {
		for (TrackCharacter characterCheck : trackCharacters) {
			for (final CheckBox checkBox : allTrackCharacteristics) {
				if (checkBox.getTag().equals(characterCheck)) {
					checkBox.setChecked(true);
				}
			}
		}
	}

	/**
	 * Checking a child of the RadioGroup unchecks any checked sibling, keeping a single choice.
	 */
	private void setTrackClassificationsChecked(TrackClassification classification) {
		for (int i = 0; i < allTrackClassifications.getChildCount(); i++) {
			RadioButton view = (RadioButton) allTrackClassifications.getChildAt(i);
			if (view.getTag().equals(classification)) {
				view.setChecked(true);
			}
		}
	}

	private void setTrackAttributeChecked(List<TrackAttribute> attributes) {
		for (TrackAttribute attribute : attributes) {
			for (final CheckBox checkBox : allTrackAttributes) {
				if (checkBox.getTag().equals(attribute)) {
					checkBox.setChecked(true);
				}
			}
		}
	}

	/**
	 * Maps a stored status to the visibility radio button id; unknown values such as 0 fall back
	 * to visible_for_all.
	 */
	int getLocalVisibilityId(final int value) {
		switch (value) {
			case VISIBILITY_PUBLIC:
				return R.id.visible_for_all;

			case VISIBILITY_PRIVATE:
				return R.id.visible_for_me;

			default:
				return R.id.visible_for_all;
		}
	}

}
