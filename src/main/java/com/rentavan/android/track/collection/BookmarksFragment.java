/*
 * Shows the bookmarked tracks read through TrackProvider and lets the user open, map, share or
 * delete them. onCreateView builds the list and adapter and calls the bookmark service's
 * synchronizeWithServer. onResume starts loader 1, whose CursorLoader reads the bookmarks URI
 * ordered by id descending, and onLoadFinished turns the rows into Track objects for the adapter.
 * A long press stores the track and its row view in fields that the dialog's onClick and the
 * delete animation use later.
 */
package com.rentavan.android.track.collection;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.domain.TrackUser;
import com.rentavan.android.track.RentaVanTrackListAdapter;
import com.rentavan.android.track.TrackDetailsMapActivity;
import com.rentavan.android.track.TrackDetailsTextActivity;
import com.rentavan.android.track.TrackUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display bookmark tab.
 * {@link android.app.Fragment}
 */
public class BookmarksFragment extends CollectionTabFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	/** item order. do NOT change ;) */
	private static final int DIALOG_DELETE_BTN = 0;
	/**
	 * These indices, with DIALOG_DELETE_BTN, are positions in R.array.myBookmarkAction, since
	 * onClick receives the tapped entry's index.
	 */
	private static final int DIALOG_TRACK_DETAILS = 1;
	private static final int DIALOG_MAP_BTN = 2;
	private static final int DIALOG_SHARE_BTN = 3;

	private GPSiesdroidApplication application;
	private RentaVanTrackListAdapter adapter;
	private Track selectedBookmarkTrack;
	/**
	 * Row view of the last long press, faded out and restored by deleteSelectedBookmark.
	 */
	private View cardView;

	@Override
	public int getTitleResource() {
		return R.string.my_compilation_tab_bookmarks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_bookmark, container, false);

		application = (GPSiesdroidApplication) getActivity().getApplication();

		ListView list = (ListView) root.findViewById(R.id.list_bookmark);
		list.setOnItemLongClickListener(this);
		list.setOnItemClickListener(this);

		adapter = new RentaVanTrackListAdapter(application, new ArrayList<Track>(), R.layout.streamed_tracklist_bookmarks);
		list.setAdapter(adapter);

		application.getBookmarkService().synchronizeWithServer();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Id 1 must match the checks in onCreateLoader and onLoadFinished; initLoader reuses an
		// existing loader with that id instead of creating another.
		getActivity().getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == 1) {
			return new CursorLoader(getActivity(), TrackProvider.BOOKMARKS_URI, null,
					null, null, "id desc");
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Skips delivery when the fragment is detached or its activity is finishing.
		if (loader.getId() == 1 && isAdded() && !getActivity().isFinishing()) {
			adapter.setTracks(loadTracksFromCursor(cursor));
			// loadTracksFromCursor leaves the cursor past its last row; rewinding to -1 lets a
			// later read start at the first row again.
			cursor.moveToPosition(-1);
			// Ties the cursor to the bookmarks URI, so changes notified on that URI mark its
			// content as changed and the loader can deliver fresh rows.
			cursor.setNotificationUri(getActivity().getContentResolver(), TrackProvider.BOOKMARKS_URI);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private List<Track> loadTracksFromCursor(Cursor cursor) {
		List<Track> tracks = new ArrayList<>();
		// moveToNext reads from the current position, so the cursor must start before its first
		// row.
		while (cursor.moveToNext()) {
			Track track = new Track(cursor.getString(cursor.getColumnIndex("track_name")));
			track.setCreatedAt(cursor.getString(cursor.getColumnIndex("bookmark_created_at")));
			track.setFileId(cursor.getString(cursor.getColumnIndex("fileId")));
			track.setProperty(cursor.getInt(cursor.getColumnIndex("property")));
			track.setStatus(cursor.getInt(cursor.getColumnIndex("bookmarks_status")));

			TrackUser trackUser = new TrackUser();
			trackUser.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
			track.setTrackUser(trackUser);

			/* restrict length to max 2 decimals */
			double length = cursor.getDouble(cursor.getColumnIndex("track_length"));
			// Rounds up to two decimals, e.g. 12.341 becomes 12.35; zero and negative lengths are
			// left as they are.
			if (length > 0) {
				length = BigDecimal.valueOf(length).setScale(2, RoundingMode.CEILING).doubleValue();
			}
			track.setLength(length);

			/* map comma-separated numbers (id's) to their types */
			String trackTypes = cursor.getString(cursor.getColumnIndex("tracktypes"));
			ArrayList<TrackType> types = new ArrayList<>();
			// A value such as "0,3" maps to TrackType.values()[0] and [3]; null or empty yields an
			// empty list, while a non-numeric part or an index past the enum's end throws.
			if (!TextUtils.isEmpty(trackTypes)) {
				TrackType[] typeList = TrackType.values();
				for (String type : trackTypes.split(",")) {
					int selected = Integer.parseInt(type);
					types.add(typeList[selected]);
				}
			}
			track.setTracktypes(types);
			tracks.add(track);
		}

		return tracks;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Kept in fields because the dialog's choice arrives later in onClick.
		selectedBookmarkTrack = (Track) parent.getAdapter().getItem(position);
		cardView = view;
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(selectedBookmarkTrack.getTrackName())
				.setItems(application.getResources().getStringArray(R.array.myBookmarkAction), this)
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DIALOG_DELETE_BTN:
				deleteSelectedBookmark();
				break;
			case DIALOG_TRACK_DETAILS:
				trackDetails();
				break;
			case DIALOG_MAP_BTN:
				showMap();
				break;
			case DIALOG_SHARE_BTN:
				TrackUtils.shareTrack(selectedBookmarkTrack, getActivity());
		}
	}

	private void deleteSelectedBookmark() {
		Animation slide = AnimationUtils.loadAnimation(application, R.anim.stream_fadeout);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
			}

			@Override public void onAnimationEnd(Animation animation) {
				cardView.setVisibility(View.GONE);
				adapter.removeTrack(selectedBookmarkTrack);
				adapter.notifyDataSetChanged();
				// The row view is made visible again since the list may reuse it for another track
				// after the data change.
				cardView.setVisibility(View.VISIBLE);
				application.getBookmarkService().deleteBookmark(selectedBookmarkTrack);
			}

			@Override public void onAnimationRepeat(Animation animation) {
			}
		});
		cardView.startAnimation(slide);
	}

	private void trackDetails() {
		Intent trackDetails = new Intent(getActivity(), TrackDetailsTextActivity.class);
		trackDetails.putExtra("fileId", selectedBookmarkTrack.getFileId());
		// Unlike showMap, the details intent also carries the application's background resource
		// id.
		trackDetails.putExtra("backgroundImg", application.getBackgroundResourceId());
		startActivity(trackDetails);
	}

	private void showMap() {
		Intent intent = new Intent(getActivity(), TrackDetailsMapActivity.class);
		intent.putExtra("track_id", selectedBookmarkTrack.getFileId());
		getActivity().startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored in the field as well, because trackDetails reads the track from it.
		selectedBookmarkTrack = (Track) parent.getAdapter().getItem(position);
		trackDetails();
	}
}
