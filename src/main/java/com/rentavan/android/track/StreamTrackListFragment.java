/*
 * Lists tracks recommended near the device's last known location for one track type, which the
 * user picks in a spinner inside the list header. onCreateView builds the header and an empty
 * adapter, then _searchForTracks does one of two things: it reuses the static result cache, or it
 * waits for a location on a background task and asks the remote service for recommendations. This
 * fragment is the listener for that request, and its onTaskComplete fills both the adapter and the
 * cache. The cache and its track type are static, so they outlive the fragment; the cache is
 * dropped whenever the application's temporary track type differs from the cached one. Tapping a
 * row opens the text details, while a long press stores the row's track and opens a dialog whose
 * choice onClick sends to details, map or sharing.
 */
package com.rentavan.android.track;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.rentavan.android.RentaVanFragment;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.domain.Recommendations;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.tracking.GPStools;

import java.util.ArrayList;
import java.util.List;

public class StreamTrackListFragment extends RentaVanFragment implements AsyncTaskCompleteListener<Recommendations>, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

    private static final String TAG = "StreamTrackListFragment";

    /**
     * Spinner positions of each track type; they follow the order of the names array built in
     * initializeListView.
     */
    private static final int CHOOSER_TREKKING_POSITION = 4;
    private static final int CHOOSER_JOGGING_POSITION = 3;
    private static final int CHOOSER_RACINGBIKE_POSITION = 2;
    private static final int CHOOSER_MOUNTAINBIKING_POSITION = 1;
    private static final int CHOOSER_BIKE_POSITION = 0;
    /**
     * Number of spinner entries that getSpinnerTrackTypePosition scans; the names array must hold
     * at least this many entries or the scan throws.
     */
    private static final int TRACK_TYPE_CHOOSER_LENGTH = 5;

    /**
     * Indexes of the entries in the myHistoryAction string array, as onClick receives them in
     * which; that array's order must match these values.
     */
    private static final int DIALOG_TRACK_DETAILS = 0;
    private static final int DIALOG_MAP_BTN = DIALOG_TRACK_DETAILS + 1;
    private static final int DIALOG_SHARE_BTN = DIALOG_MAP_BTN + 1;

    /**
     * Recommendations from the last successful request and the track type they were fetched for.
     * Both are static, so a recreated fragment can show them without a new request; a null list
     * means nothing is cached.
     */
    private static List<Track> _sLstRecom;
    private static TrackType _sRecomTrackType;
    private RentaVanTrackListAdapter adapter;
    /**
     * Progress indicator from the layout, shown while a location or a server reply is awaited.
     */
    private View progressDialog;
    /**
     * Track of the row last long-pressed; onClick reads it when the action dialog reports a
     * choice.
     */
    private Track selectedCardTrack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called, so the locate and
        // reload actions would not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_stream_tracklist, container, false);
        // Must run before the first search so that a type change since the last visit clears the
        // stale cache.
        setRecommendationTrackType(rootView);
        initializeListView(rootView);
        progressDialog = rootView.findViewById(R.id.progress_dialog);
        progressDialog.setVisibility(View.VISIBLE);
        // Passing false lets a cached list for the same type show at once instead of waiting for a
        // new location.
        _searchForTracks(false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.streamed_tracklist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_locate) {
            // Locate reuses the cache when there is one, while reload clears it first and always
            // asks for a fresh location and list.
            _searchForTracks(false);
            return true;
        } else if(item.getItemId() == R.id.action_reload) {
            _searchForTracks(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setRecommendationTrackType(View rootview) {
        GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        TrackType recomTrackType = app.getTemporaryTracktype();
        // A different type invalidates the cached list, so the next search fetches anew; the same
        // type keeps it.
        if (_sRecomTrackType != recomTrackType) {
            _sLstRecom = null;
            _sRecomTrackType = recomTrackType;
        }
        _setMainBackgroundImg(rootview);
    }

    private void initializeListView(View rootview) {
        ListView lvDisplay = rootview.findViewById(R.id.tracklist_view);
        // The header holds the type spinner and scrolls with the list; it is added with null data
        // and as not selectable, so it yields no track.
        View header = getLayoutInflater().inflate(R.layout.streamed_tracklist_header, lvDisplay, false);
        AppCompatSpinner ddlActTypes = header.findViewById(R.id.preferred_track_type_chooser);
        String[] asShortNames = {
                getString(TrackType.BIKING.getStringResource()),
                getString(TrackType.MOUNTAINBIKING.getStringResource()),
                getString(TrackType.RACINGBIKE.getStringResource()),
                getString(TrackType.JOGGING.getStringResource()),
                getString(TrackType.TREKKING.getStringResource())
        };

        lvDisplay.addHeaderView(header, null, false);

        ArrayAdapter<String> ddlAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.custom_spinner_header, asShortNames);
        ddlAdapter.setDropDownViewResource(R.layout.streamed_preferred_tracktype_spinner_item);
        ddlActTypes.setAdapter(ddlAdapter);
        ddlActTypes.setOnItemSelectedListener(this);

        GPSiesdroidApplication app = GPSiesdroidApplication.ref();

        // Starts empty; rows arrive later through setTracks, either from the cache or from the
        // server reply.
        adapter = new RentaVanTrackListAdapter(app, new ArrayList<Track>(), R.layout.streamed_tracklist_default);
        lvDisplay.setAdapter(adapter);
        lvDisplay.setOnItemClickListener(this);
        lvDisplay.setOnItemLongClickListener(this);

        // Preselects the stored type; the resulting onItemSelected call finds the type unchanged
        // and returns without searching again.
        int idx = getSpinnerTrackTypePosition(app.getTemporaryTracktype(), asShortNames);
        ddlActTypes.setSelection(idx);
    }

    int getSpinnerTrackTypePosition(TrackType aType, String[] ddlActNames) {
        int idx = 0;
        // Compares each name with the localized name of aType, ignoring case; the last match wins
        // and no match leaves 0. For example, JOGGING matches entry 3, so the spinner shows
        // jogging.
        for (int i = 0; i < TRACK_TYPE_CHOOSER_LENGTH; i++) {
            if (ddlActNames[i].equalsIgnoreCase(getString(aType.getStringResource())))
                idx = i;
        }
        return idx;
    }

    private void _setMainBackgroundImg(View rootview) {
        DrawerLayout rLayout = rootview.findViewById(R.id.drawer_layout);
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        rLayout.setBackgroundResource(app.getBackgroundResourceId());
    }

    // ---------------------------------------
    // private method of StreamTrackListFragment
    // ---------------------------------------
    private void _searchForTracks(boolean doRefresh) {
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        // Both checks hide the progress indicator before returning, since onCreateView showed it
        // and no reply will come to hide it.
        if (!app.isNetworkAvailable()) {
            Toast.makeText(getContext(), getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            progressDialog.setVisibility(View.INVISIBLE);
            return;
        }

        if (!GPStools.hasPermCoarse(app)) {
            Toast.makeText(getContext(), getString(R.string.noGpsEnabled), Toast.LENGTH_LONG).show();
            progressDialog.setVisibility(View.INVISIBLE);
            return;
        }

        if (doRefresh) _sLstRecom = null;
        if (_sLstRecom != null) {
            adapter.setTracks(_sLstRecom);
            progressDialog.setVisibility(View.INVISIBLE);
        } else {
            progressDialog.setVisibility(View.VISIBLE);
            // The location wait blocks, so it runs off the main thread; onPostExecute then sends
            // the request on the main thread.
            new AsyncTask<Void, Void, Location>() {
                @Override
                protected Location doInBackground(Void... params) {
                    GPSiesdroidApplication app = GPSiesdroidApplication.ref();
                    // Waits at most 10000 ms for a location; a null result means none arrived in
                    // that time.
                    return app.getLastLocationWaiting(10000 /* ms */);
                }

                @Override
                protected void onPostExecute(Location location) {
                    // The wait may outlast the fragment's resumed state; the request is still sent
                    // while the fragment is added, so the list fills when it resumes.
                    if (!StreamTrackListFragment.this.isAdded()) return;
                    // Without a location no request is made, so the user gets an alert and the
                    // indicator is hidden here.
                    if (location == null) {
                        StreamTrackListFragment.this._showAlertDialog(getString(R.string.error_fetch_location));
                        if (progressDialog != null) progressDialog.setVisibility(View.INVISIBLE);
                        return;
                    }
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    // Uses the static type, which setRecommendationTrackType keeps in step with
                    // the spinner; the reply comes back through onTaskComplete or onTaskError.
                    app.getRemoteService().getRecommendationsForTrackType(lat, lon, _sRecomTrackType, StreamTrackListFragment.this);
                }
            }.execute();
        }
    }

    private void _showTrackDetailsText(Track aActTrack) {
        // Opens the text details screen, passing the file id and the name under the keys fileId
        // and track_name.
        Intent showDetailsIntent = new Intent(getContext(), TrackDetailsTextActivity.class);
        showDetailsIntent.putExtra("fileId", aActTrack.getFileId());
        showDetailsIntent.putExtra("track_name", aActTrack.getTrackName());
        startActivity(showDetailsIntent);
    }

    private void _showMap() {
        Intent showMapIntent = new Intent(getContext(), TrackDetailsMapActivity.class);
        showMapIntent.putExtra(TrackDetailsMapActivity.EXTRA_TRACK_ID, selectedCardTrack.getFileId());
        startActivity(showMapIntent);
    }

    private void _shareTrack() {
        // Fills the share message template with the quoted track name and a map address built from
        // the file id. It then strips the HTML markup through Html.fromHtml and offers the text
        // through a chooser.
        String shareBody = getString(R.string.track_share_msg_body, "\""+selectedCardTrack.getTrackName()+"\"",
                "https://www.rentavan.example/map.do?fileId=" + selectedCardTrack.getFileId());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody).toString());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_title)));
    }

    // ---------------------------------------
    // implementing of interface AsyncTaskCompleteListener
    // ---------------------------------------

    @Override
    public void onTaskComplete(Recommendations aRecs) {
        final FragmentActivity innerActivity = getActivity();
        // The reply may arrive after the activity has gone or while it is finishing; the view
        // updates are skipped then.
        if (innerActivity == null ||
                innerActivity.isFinishing())
            return;

        progressDialog.setVisibility(View.INVISIBLE);
        Log.d(TAG, "RentaVan-Server-Response for track list was successful!");
        // The reply is stored as the List<Track> cache for the current type and shown at once.
        _sLstRecom = aRecs;
        adapter.setTracks(_sLstRecom);
    }

    @Override
    public void onTaskError(RentaVanErrorResponse<Recommendations> serviceErrResponse) {
        final FragmentActivity innerActivity = getActivity();
        if (innerActivity == null ||
                innerActivity.isFinishing())
            return;

        // Hides the indicator but leaves the list and the empty cache as they are, so the next
        // locate tries again.
        progressDialog.setVisibility(View.INVISIBLE);
        Log.i(TAG, "RentaVan-Server-Response for track list failed! " +
                "Error Code: " +
                serviceErrResponse.getHttpErrorCode());
    }

    // ---------------------------------------
    // private method for StreamTrackListFragment
    // ---------------------------------------
    private void _showAlertDialog(String aMsg) {
        // Has a single OK button with no listener, so the button only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_request_location)
                .setMessage(aMsg)
                .setNegativeButton(R.string.dialog_ok_btn, null)
                .create();
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header is not selectable, so clicks arrive only for track rows.
        Track aTrack = (Track)parent.getAdapter().getItem(position);
        _showTrackDetailsText(aTrack);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        // Maps the chosen localized name back to a type; if the type is unchanged the method
        // returns early, so no duplicate search starts.
        TrackType before = app.getTemporaryTracktype(), after = TrackType.getForSourceString((String) parent.getSelectedItem(), getContext());
        if (before == after)
            return;
        Log.v(TAG, "changed tracktype to " + parent.getSelectedItem());
        app.setTemporaryTrackType(after);

        // The new type is stored first, so setRecommendationTrackType sees the change and drops
        // the old type's cache before the search.
        setRecommendationTrackType(getView());
        _searchForTracks(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The header row was added with null data, so a long press on it yields null and is
        // consumed without a dialog.
        selectedCardTrack = (Track) parent.getAdapter().getItem(position);
        if (selectedCardTrack == null) return true;

        // The dialog items come from myHistoryAction, and this fragment receives the choice in
        // onClick.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(selectedCardTrack.getTrackName())
                .setItems(GPSiesdroidApplication.ref().getResources().getStringArray(R.array.myHistoryAction), this)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped item's index in myHistoryAction; values other than the three
        // constants do nothing.
        switch(which) {
            case DIALOG_TRACK_DETAILS: {
                _showTrackDetailsText(selectedCardTrack);
                break;
            }
            case DIALOG_MAP_BTN: {
                _showMap();
                break;
            }
            case DIALOG_SHARE_BTN: {
                TrackUtils.shareTrack(selectedCardTrack, getActivity());
                break;
            }
        }
    }

    @Override
    public String getHelpKey() {
        // Returns StreamTrackListFragmentActivity as the help key.
        return TAG + "Activity";
    }
}
