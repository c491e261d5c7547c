/*
 * Shows the user's saved recorded tracks in a list, loaded from the track content provider, and
 * offers actions on each one. A CursorLoader with id 0, started in onResume, feeds onLoadFinished.
 * That method turns each row into a RecordedTrack tagged with the current user's name and keeps
 * only the saved ones. A tap opens the edit screen. A long press stores the row's track and view
 * in fields and opens an action dialog, and onClick routes the chosen index to delete, edit, map
 * or upload. Upload goes through TrackUploadService with this fragment as its listener, and the
 * listener callbacks drive one shared progress dialog.
 */
package com.rentavan.android.track.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rentavan.android.RentaVanAlertDialogBuilder;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.database.DatabaseService;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackUser;
import com.rentavan.android.track.RentaVanTrackListAdapter;
import com.rentavan.android.track.TrackDetailsMapActivity;
import com.rentavan.android.tracking.RecordedTrack;
import com.rentavan.android.tracking.TrackEditDetailsActivity;
import com.rentavan.android.tracking.TrackUploadService;
import com.rentavan.android.upload.UploadStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * mytracks tab: displays all user recorded tracks.
 *
 */
public class RecordedTracksFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, UploadStatusListener,
        AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    /**
     * The four DIALOG_ values are positions in the R.array.myTrackAction list shown on long press,
     * and onClick compares the chosen index against them, so they must follow that array's order.
     */
    private static final int DIALOG_DELETE_BTN = 0;
    private static final int DIALOG_EDIT_TRACK_BTN = 1;
    private static final int DIALOG_MAP_BTN = 2;
    private static final int DIALOG_UPLOAD_BTN = 3;
    private GPSiesdroidApplication rentavanApplication;
    private RentaVanTrackListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Track being uploaded, kept so onActivityResult can start the upload again after a login
     * round trip.
     */
    private RecordedTrack clickedTrack;
    /**
     * Row view of the long-pressed item, which deleteSelectedTrack fades out before removing its
     * track.
     */
    private View myTrackCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mytracks, container, false);

        ListView list = (ListView) rootView.findViewById(R.id.list_track_type);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        rentavanApplication = (GPSiesdroidApplication) getActivity().getApplication();
        // Starts empty and is filled by onLoadFinished once the cursor arrives.
        adapter = new RentaVanTrackListAdapter(rentavanApplication, new ArrayList<Track>(), R.layout.streamed_tracklist_mytracks);
        list.setAdapter(adapter);
        // One dialog is reused across all upload callbacks; the horizontal style lets
        // uploadProgress show a bar value instead of a spinner.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with id 0 on the activity's LoaderManager, so
        // coming back to this fragment redelivers the last cursor rather than creating a new
        // query.
        getActivity().getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // All columns of TRACK_URI, highest id first.
            return new CursorLoader(getActivity(), TrackProvider.TRACK_URI, null, null, null,
                    "id desc");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The id check ignores cursors from other loaders on the shared LoaderManager. A detached
        // fragment has no activity; onResume's initLoader hands it the data again.
        if (loader.getId() == 0 && isAdded() && !getActivity().isFinishing()) {
            List<RecordedTrack> tracks = new ArrayList<RecordedTrack>();
            GPSiesdroidApplication application = (GPSiesdroidApplication) getActivity().getApplication();
            // An empty or null user name falls back to the localized unknown-user text, so every
            // row shows some owner.
            String username = application.getApplicationUser().getUserName();
            if (TextUtils.isEmpty(username)) {
                username = getString(R.string.track_unknownUser);
            }
            while (cursor.moveToNext()) {
                RecordedTrack track = DatabaseService.loadTrackFromCursor(cursor, getActivity());
                TrackUser trackUser = new TrackUser();
                trackUser.setUserName(username);
                track.setTrackUser(trackUser);
                // Rows whose track is not saved are still read but are left out of the list.
                if (track.isSaved()) {
                    tracks.add(track);
                }
            }
            adapter.setTracks(tracks);
            // A redelivered cursor would otherwise sit after its last row and yield no tracks on
            // the next pass.
            cursor.moveToPosition(-1);
            // Registers for change notifications on TRACK_URI, so a change there makes the
            // CursorLoader reload and call onLoadFinished again.
            cursor.setNotificationUri(getActivity().getContentResolver(), TrackProvider.TRACK_URI);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because onLoadFinished fills the adapter only with RecordedTrack objects.
        RecordedTrack selectedTrack = (RecordedTrack) parent.getAdapter().getItem(position);
        Intent trackDetails = new Intent(getActivity(), TrackEditDetailsActivity.class);
        trackDetails.putExtra("trackId", selectedTrack.getId());
        startActivity(trackDetails);
    }

    @Override
    public void onUploadFinished(String fileId) {
        // The toast is shown before the finishing check, while the dialog and the follow-up steps
        // are skipped for a finishing activity.
        Toast.makeText(getActivity(), R.string.dialog_on_Upload_track_complete_msg, Toast.LENGTH_SHORT).show();
        if (!getActivity().isFinishing()) {
            progressDialog.dismiss();
            TrackUploadService.openUploadedTrack(getActivity(), fileId);
            // restartLoader forces a fresh query instead of reusing the cached cursor, so the list
            // shows the track's state after upload.
            getActivity().getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onUploadFailed(String status) {
        Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
        if (!getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onUploadStarted() {
        if (!getActivity().isFinishing()) {
            progressDialog.setMessage(getString(R.string.dialog_progress_uploading_track));
            progressDialog.show();
        }
    }

    @Override
    public void onLoginFailed() {
        if (!getActivity().isFinishing()) {
            progressDialog.dismiss();
            TrackUploadService.createLoginDialog(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request started through TrackUploadService is handled: OK retries the
        // upload of clickedTrack, cancel just shows a toast, and other result codes do nothing.
        if (requestCode == TrackUploadService.REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                TrackUploadService service = new TrackUploadService(getActivity(), this, clickedTrack);
                service.initUpload();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), R.string.dialog_upload_canceled, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void uploadProgress(int progress) {
        // Called during upload; it sets the bar value on the shared dialog without checking
        // whether the activity is finishing.
        progressDialog.setProgress(progress);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        // The track and row view are kept in fields because the dialog's onClick runs later and
        // gets only the item index.
        selectedCardTrack = (RecordedTrack) parent.getAdapter().getItem(position);
        myTrackCard = view;
        AlertDialog alertDialog = new RentaVanAlertDialogBuilder(getActivity(), false)
                .setTitle(selectedCardTrack.getTrackName())
                .setItems(rentavanApplication.getResources().getStringArray(R.array.myTrackAction), this).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        return true;
    }

    /**
     * Declared as Track, but it always holds the RecordedTrack taken from the adapter, which is
     * why the action methods cast it.
     */
    private Track selectedCardTrack;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DIALOG_DELETE_BTN:
                deleteSelectedTrack();
                break;
            case DIALOG_EDIT_TRACK_BTN:
                editTrack();
                break;
            case DIALOG_MAP_BTN:
                showMap();
                break;
            case DIALOG_UPLOAD_BTN:
                uploadTrack();
                break;
            default:
                break;
        }
    }

    private void deleteSelectedTrack() {
        // The row is removed only in onAnimationEnd, so the track stays in the list and the
        // database until the fade-out completes.
        Animation slide = AnimationUtils.loadAnimation(rentavanApplication, R.anim.stream_fadeout);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                myTrackCard.setVisibility(View.GONE);
                adapter.removeTrack(selectedCardTrack);
                adapter.notifyDataSetChanged();
                // The view is made visible again because the ListView reuses this row view for
                // another track after notifyDataSetChanged.
                myTrackCard.setVisibility(View.VISIBLE);
                DatabaseService database = rentavanApplication.getDatabaseService();
                // The database delete runs after the adapter removal, on the UI thread inside the
                // animation callback.
                database.deleteRecordedTrack((RecordedTrack) selectedCardTrack);
            }
        });
        myTrackCard.startAnimation(slide);
    }

    private void editTrack() {
        Intent editDetailsIntent = new Intent(getActivity(), TrackEditDetailsActivity.class);
        editDetailsIntent.putExtra("trackId", ((RecordedTrack) selectedCardTrack).getId());
        startActivity(editDetailsIntent);
    }

    private void showMap() {
        Intent mapIntent = new Intent(getActivity(), TrackDetailsMapActivity.class);
        // The map screen takes the id under "track_id" plus the name under "track_name", unlike
        // the "trackId" key used by the edit screen.
        mapIntent.putExtra("track_id", (((RecordedTrack) selectedCardTrack).getId()));
        mapIntent.putExtra("track_name", selectedCardTrack.getTrackName());
        getActivity().startActivity(mapIntent);
    }

    private void uploadTrack() {
        // Stored so that a login requested mid-upload can restart the upload with the same track
        // in onActivityResult.
        clickedTrack = (RecordedTrack) selectedCardTrack;
        TrackUploadService service = new TrackUploadService(getActivity(), this, clickedTrack);
        service.initUpload();
    }

}
