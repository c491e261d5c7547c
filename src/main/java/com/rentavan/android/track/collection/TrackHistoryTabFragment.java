/*
 * Lists the track history from the history provider and offers actions on each entry: tap to open
 * text details, or long-press for a menu with details, map and share. A cursor loader queries the
 * history URI, and each load turns every row into a Track with its owner, length and track types,
 * then hands the list to the adapter. A tap or a long press stores the chosen track in one field,
 * and the details, map and share actions all read it from there.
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

public class TrackHistoryTabFragment extends CollectionTabFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

    /**
     * Positions of the entries in the long-press menu; they must follow the order of the
     * myHistoryAction array that onClick is matched against.
     */
    private static final int DIALOG_TRACK_DETAILS = 0;
    private static final int DIALOG_MAP_BTN = 1;
    private static final int DIALOG_SHARE_BTN = 2;

    private GPSiesdroidApplication application;
    private ListView list;
    /**
     * Set by both a tap and a long press before any action reads it.
     */
    private Track selectedHistoryTrack;

    @Override
    public int getTitleResource() {
        return R.string.my_compilation_tab_history;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        list = view.findViewById(R.id.list_history);
        application = (GPSiesdroidApplication) getActivity().getApplication();
        RentaVanTrackListAdapter adapter = new RentaVanTrackListAdapter(application, new ArrayList<>(), R.layout.streamed_tracklist_history);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(this);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Id 2 keeps this loader apart from the recorded-tracks loader (id 0) on the shared
        // activity loader manager.
        getActivity().getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // not implemented
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader loader = null;
        switch (loaderId) {
            case 2:
                String orderBy = "id desc";
                loader = new CursorLoader(getActivity(), TrackProvider.HISTORY_URI, null, null, null, orderBy);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 2:
                // Unlike the recorded tab, every history row is listed; nothing is filtered out.
                List<Track> historyTracks = loadTracksFromCursor(cursor);
                RentaVanTrackListAdapter adapter = (RentaVanTrackListAdapter) list.getAdapter();
                adapter.setTracks(historyTracks);
                // Rewinds so a cursor handed back again by initLoader is read from its first row.
                cursor.moveToPosition(-1);
                // Needs an attached fragment before getActivity can be used to watch the history
                // URI for changes.
                if (!isAdded()) {
                    return;
                }
                if (getActivity().getContentResolver() != null) {
                    cursor.setNotificationUri(getActivity().getContentResolver(), TrackProvider.HISTORY_URI);
                }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedHistoryTrack = (Track) parent.getAdapter().getItem(position);
        trackDetails();
    }

    private List<Track> loadTracksFromCursor(Cursor cursor) {
        List<Track> result = new ArrayList<>();
        while (cursor.moveToNext()) {

            // Each row's owner comes from its own stored user name, not from the current user.
            Track t = new Track(cursor.getString(cursor.getColumnIndex("history_track_name")));
            t.setCreatedAt(cursor.getString(cursor.getColumnIndex("history_created_at")));
            t.setFileId(cursor.getString(cursor.getColumnIndex("history_fileId")));
            t.setProperty(cursor.getInt(cursor.getColumnIndex("history_property")));
            t.setStatus(cursor.getInt(cursor.getColumnIndex("history_status")));
            TrackUser user = new TrackUser();
            user.setUserName(cursor.getString(cursor.getColumnIndex("history_user_name")));
            t.setTrackUser(user);

            // round the track length up to two decimals
            double lengthDouble = cursor.getDouble(cursor.getColumnIndex("history_track_length"));
            // Positive lengths are rounded up to two decimals: 12.341 becomes 12.35, while 12.34
            // stays 12.34. Zero and negative values are passed through unchanged.
            if (lengthDouble > 0) {
                BigDecimal bigDecimal = BigDecimal.valueOf(lengthDouble).setScale(2, RoundingMode.CEILING);
                lengthDouble = bigDecimal.doubleValue();
            }

            String trackTypesString = cursor.getString(cursor.getColumnIndex("history_tracktypes"));
            ArrayList<TrackType> trackTypesList = new ArrayList<>();
            // Each comma-separated entry must be an integer position in TrackType.values(); "0,2"
            // gives the first and the third type. An empty or null string gives an empty list.
            if (!TextUtils.isEmpty(trackTypesString)) {
                TrackType[] trackTypes = TrackType.values();
                String[] split = trackTypesString.split(",");
                for (String typeAsString : split) {
                    int index = Integer.parseInt(typeAsString);
                    trackTypesList.add(trackTypes[index]);
                }
            }

            t.setTracktypes(trackTypesList);
            t.setLength(lengthDouble);
            result.add(t);
        }
        return result;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedHistoryTrack = (Track) parent.getAdapter().getItem(position);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(selectedHistoryTrack.getTrackName())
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
                // Sharing uses the stored track and the activity directly; no further screen is
                // opened from here.
                TrackUtils.shareTrack(selectedHistoryTrack, getActivity());
                break;
        }
    }

    private void trackDetails() {
        Intent i = new Intent(getActivity(), TrackDetailsTextActivity.class);
        // The details screen looks the track up by its file id and reuses the application's
        // background image.
        i.putExtra("fileId", selectedHistoryTrack.getFileId());
        i.putExtra("backgroundImg", application.getBackgroundResourceId());
        startActivity(i);
    }

    private void showMap() {
        Intent mapIntent = new Intent(getActivity(), TrackDetailsMapActivity.class);
        // The map screen gets the file id under "track_id", the same key the recorded tab uses for
        // its local id.
        mapIntent.putExtra("track_id", selectedHistoryTrack.getFileId());
        startActivity(mapIntent);
    }

}
