/*
 * Shows the track history from HISTORY_URI through a CursorLoader with id 2 on the activity's
 * LoaderManager. onLoadFinished turns each row into a Track with loadTracksFromCursor and hands
 * the list to the adapter. A tap, or the first entry of the long-press dialog, opens the text
 * details for the track's file id. The other dialog entries open the map or share the track. The
 * chosen track is kept in selectedHistoryTrack between the list event and the dialog callback.
 */
package com.rentavan.android.track.collection;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentavan.android.RentaVanAlertDialogBuilder;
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
 * history tab: displays the track history.
 *
 */
public class TrackHistoryFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    /**
     * Positions in R.array.myHistoryAction; onClick matches the selected index against them, so
     * they must follow that array's order.
     */
    private static final int DIALOG_TRACK_DETAILS = 0;
    private static final int DIALOG_MAP_BTN = 1;
    private static final int DIALOG_SHARE_BTN = 2;
    private ListView list;
    private GPSiesdroidApplication application;
    /**
     * Set by both tap and long press, and read by trackDetails, showMap and the share action.
     */
    private Track selectedHistoryTrack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        list = (ListView) rootView.findViewById(R.id.list_history);
        application = (GPSiesdroidApplication) getActivity().getApplication();
        RentaVanTrackListAdapter adapter = new RentaVanTrackListAdapter(application, new ArrayList<Track>(), R.layout.streamed_tracklist_history);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(this);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Id 2 differs from the 0 used by RecordedTracksFragment, so the two loaders on the
        // activity's LoaderManager don't collide.
        getActivity().getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 2) {
            // History rows, highest id first.
            return new CursorLoader(getActivity(), TrackProvider.HISTORY_URI, null, null, null, "id desc");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 2) {
            // The adapter is read back from the list because it is not stored in a field.
            RentaVanTrackListAdapter adapter = (RentaVanTrackListAdapter) list.getAdapter();
            adapter.setTracks(loadTracksFromCursor(cursor));
            // Rewinds so a later redelivery of the same cursor is read again from its first row by
            // loadTracksFromCursor.
            cursor.moveToPosition(-1);
            // The activity's loader can still deliver here after this fragment is detached, when
            // getActivity() is null, so the application's resolver is taken.
            if (application.getContentResolver() != null) {
                cursor.setNotificationUri(application.getContentResolver(), TrackProvider.HISTORY_URI);
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedHistoryTrack = (Track) parent.getAdapter().getItem(position);
        trackDetails();
    }

    /**
     * Reads rows from the cursor's current position onward, building one Track per row from the
     * history_ columns.
     */
    private List<Track> loadTracksFromCursor(Cursor cursor) {
        List<Track> tracks = new ArrayList<Track>();
        while (cursor.moveToNext()) {
            Track track = new Track(cursor.getString(cursor.getColumnIndex("history_track_name")));
            track.setCreatedAt(cursor.getString(cursor.getColumnIndex("history_created_at")));
            track.setFileId(cursor.getString(cursor.getColumnIndex("history_fileId")));
            track.setProperty(cursor.getInt(cursor.getColumnIndex("history_property")));
            track.setStatus(cursor.getInt(cursor.getColumnIndex("history_status")));
            TrackUser trackUser = new TrackUser();
            trackUser.setUserName(cursor.getString(cursor.getColumnIndex("history_user_name")));
            track.setTrackUser(trackUser);
            double length = cursor.getDouble(cursor.getColumnIndex("history_track_length"));
            // Positive lengths are rounded up to two decimals, for example 12.341 becomes 12.35;
            // zero or negative lengths are kept unchanged.
            if (length > 0) {
                BigDecimal decimalNumber = BigDecimal.valueOf(length);
                decimalNumber = decimalNumber.setScale(2, RoundingMode.CEILING);
                length = decimalNumber.doubleValue();
            }
            // Track types are stored as comma-separated TrackType ordinals, for example "0,2"
            // gives types[0] and types[2]; null or empty text gives an empty list, and a
            // non-numeric or out-of-range entry throws.
            String trackTypesString = cursor.getString(cursor.getColumnIndex("history_tracktypes"));
            ArrayList<TrackType> trackTypes = new ArrayList<TrackType>();
            if (!TextUtils.isEmpty(trackTypesString)) {
                TrackType[] types = TrackType.values();
                String[] values = trackTypesString.split(",");

                for (String value : values) {
                    int trackTypeOrd = Integer.parseInt(value);
                    trackTypes.add(types[trackTypeOrd]);
                }
            }
            track.setTracktypes(trackTypes);
            track.setLength(length);
            tracks.add(track);
        }
        return tracks;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedHistoryTrack = (Track) parent.getAdapter().getItem(position);
        AlertDialog dialog = new RentaVanAlertDialogBuilder(getActivity(), false)
                .setTitle(selectedHistoryTrack.getTrackName())
                .setItems(application.getResources().getStringArray(R.array.myHistoryAction), this).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DIALOG_TRACK_DETAILS:
                trackDetails();
                break;
            case DIALOG_MAP_BTN:
                showMap();
                break;
            case DIALOG_SHARE_BTN:
                TrackUtils.shareTrack(selectedHistoryTrack, getActivity());
                break;
            default:
                break;
        }
    }

    private void trackDetails() {
        Intent detailsIntent = new Intent(getActivity(), TrackDetailsTextActivity.class);
        // The details screen is keyed by the history file id, and the application's background
        // resource is passed along with it.
        detailsIntent.putExtra("fileId", selectedHistoryTrack.getFileId());
        detailsIntent.putExtra("backgroundImg", application.getBackgroundResourceId());
        startActivity(detailsIntent);
    }

    private void showMap() {
        Intent mapIntent = new Intent(getActivity(), TrackDetailsMapActivity.class);
        // Passes the history file id under "track_id", with no "track_name" extra.
        mapIntent.putExtra("track_id", (selectedHistoryTrack.getFileId()));
        startActivity(mapIntent);
    }
}
