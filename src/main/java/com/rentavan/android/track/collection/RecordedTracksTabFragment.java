/*
 * Lists the locally recorded tracks that are marked as saved and offers actions on each: tap to
 * edit, or long-press for a menu to delete, edit, show on a map or upload. A cursor loader queries
 * the track provider, and each load rebuilds the adapter's list. A long press stores the chosen
 * track and its row view, and the menu actions read them from there. Upload progress, completion,
 * failure and login requests come back through the upload listener callbacks, which drive one
 * shared progress dialog. A login that succeeds resumes the upload through onActivityResult.
 */
package com.rentavan.android.track.collection;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.rentavan.android.RentaVanErrorDialog;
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

public class RecordedTracksTabFragment extends CollectionTabFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        UploadStatusListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

    /**
     * Positions of the entries in the long-press menu: onClick compares the tapped position
     * against these, so they must follow the order of the entries in the myTrackAction array.
     */
    private static final int DIALOG_DELETE_BTN = 0;
    private static final int DIALOG_EDIT_TRACK_BTN = 1;
    private static final int DIALOG_MAP_BTN = 2;
    private static final int DIALOG_UPLOAD_BTN = 3;

    /**
     * Shared by the loader callback, which replaces all its tracks, and the delete animation,
     * which removes one track.
     */
    private RentaVanTrackListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Set together by a long press and read later by the menu actions; the delete animation runs
     * on this row view.
     */
    private Track selectedCardTrack;
    private View myTrackCard;
    /**
     * The track being uploaded, kept so that a successful login in onActivityResult can start the
     * upload again for the same track.
     */
    private RecordedTrack clickedTrack;

    @Override
    public int getTitleResource() {
        return R.string.my_compilation_tab_recorded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mytracks, container, false);
        final ListView list = view.findViewById(R.id.list_track_type);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        // Starts empty; rows appear only once the loader delivers its cursor.
        adapter = new RentaVanTrackListAdapter(GPSiesdroidApplication.ref(), new ArrayList<>(), R.layout.streamed_tracklist_mytracks);
        list.setAdapter(adapter);

        // Kept when the view is made again (a rebuild of the tabs) while it shows an upload.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loader id 0 lives on the activity's loader manager, which other tabs also use.
        // initLoader reuses an existing loader with this id and hands back its last cursor instead
        // of querying again.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // not implemented
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Any id other than 0 gets a null loader.
        CursorLoader loader = null;
        switch (loaderId) {
            case 0:
                // Newest rows come first.
                String orderBy = "id desc";
                loader = new CursorLoader(getActivity(), TrackProvider.TRACK_URI, null, null, null, orderBy);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // getActivity and getString need the fragment to be attached, so a result that arrives
        // after it is detached is dropped.
        if (loader == null || !isAdded()) {
            return;
        }
        int loaderId = loader.getId();
        switch (loaderId) {
            case 0:
                if (getActivity().isFinishing()) {
                    break;
                }
                List<Track> list = new ArrayList<>();
                String userName = ((GPSiesdroidApplication) getActivity().getApplication()).getApplicationUser().getUserName();
                // If the current user has no name, the unknown-user string is used as the owner on
                // every row.
                if (TextUtils.isEmpty(userName)) {
                    userName = getString(R.string.track_unknownUser);
                }
                // Every row becomes a track owned by the current user, but only saved tracks are
                // listed: with 5 rows of which 2 are unsaved, the list gets 3 entries.
                while (cursor.moveToNext()) {
                    RecordedTrack track = DatabaseService.loadTrackFromCursor(cursor, getActivity());
                    TrackUser user = new TrackUser();
                    user.setUserName(userName);
                    track.setTrackUser(user);
                    if (track.isSaved()) {
                        list.add(track);
                    }
                }
                adapter.setTracks(list);
                // Rewinds the cursor so a later pass over it starts at the first row again, for
                // example when initLoader hands back this same cursor.
                cursor.moveToPosition(-1);
                // Watches the track URI so that changes to the track data make the loader query
                // again and call this method once more.
                cursor.setNotificationUri(getActivity().getContentResolver(), TrackProvider.TRACK_URI);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This local variable is the track opened for editing, looked up by its id under
        // "trackId".
        RecordedTrack clickedTrack = (RecordedTrack) parent.getAdapter().getItem(position);
        Intent i = new Intent(getActivity(), TrackEditDetailsActivity.class);
        i.putExtra("trackId", clickedTrack.getId());
        startActivity(i);
    }

    @Override
    public void onUploadFinished(String fileId) {
        // Opens the uploaded track by its file id, then restartLoader forces a fresh query instead
        // of reusing the cached cursor.
        Toast.makeText(getActivity(), R.string.dialog_on_Upload_track_complete_msg, Toast.LENGTH_SHORT).show();
        if (getActivity().isFinishing()) {
            return;
        }
        progressDialog.dismiss();

        TrackUploadService.openUploadedTrack(getActivity(), fileId);
        // reload track list
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onUploadFailed(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        if (getActivity().isFinishing()) {
            return;
        }
        progressDialog.dismiss();
    }

    @Override
    public void onUploadStarted() {
        if (getActivity().isFinishing()) {
            return;
        }
        // Uses the horizontal progress dialog built in onCreateView, and uploadProgress then moves
        // its bar.
        progressDialog.setMessage(getString(R.string.dialog_progress_uploading_track));
        progressDialog.show();
    }

    @Override
    public void onLoginFailed() {
        if (getActivity().isFinishing()) {
            return;
        }
        progressDialog.dismiss();
        // Closes the progress dialog and shows a login prompt. Its outcome comes back to
        // onActivityResult with REQUEST_LOGIN.
        TrackUploadService.createLoginDialog(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TrackUploadService.REQUEST_LOGIN:
                // On OK, a new upload service is built for the stored clickedTrack. On cancel,
                // only a toast is shown. Other request codes fall through to super.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        TrackUploadService service = new TrackUploadService(getActivity(), this, clickedTrack);
                        service.initUpload();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), R.string.dialog_upload_canceled, Toast.LENGTH_SHORT).show();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void uploadProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because this adapter only gets tracks built from the loader's cursor.
        selectedCardTrack = (RecordedTrack) parent.getAdapter().getItem(position);
        myTrackCard = view;

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(selectedCardTrack.getTrackName())
                .setItems(GPSiesdroidApplication.ref().getResources().getStringArray(R.array.myTrackAction), this).create();
        // Touching outside the menu closes it without running an action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        return true;
    }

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
        }
    }

    private void deleteSelectedTrack() {
        // Only the confirm path goes on to the fade-out and the deletion.
        RentaVanErrorDialog.showConfirmDialog(getActivity(), R.string.dialog_delete_track_title, R.string.dialog_delete_track_message, new RentaVanErrorDialog.ConfirmHolderA() {

            @Override
            public void onYes() {
                _deleteTrackAnimation();
            }
        });

    }

    private void _deleteTrackAnimation() {
        Animation fadeOut = AnimationUtils.loadAnimation(GPSiesdroidApplication.ref(), R.anim.stream_fadeout);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // dont care
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // dont care
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The row is hidden while the adapter drops the track, then shown again, because
                // the list reuses this view for another track after the data change.
                myTrackCard.setVisibility(View.GONE);
                adapter.removeTrack(selectedCardTrack);
                adapter.notifyDataSetChanged();
                myTrackCard.setVisibility(View.VISIBLE);

                // The database row is deleted only after the fade has ended and the list has been
                // updated.
                GPSiesdroidApplication.ref().getDatabaseService().deleteRecordedTrack((RecordedTrack) selectedCardTrack);

            }
        });
        myTrackCard.startAnimation(fadeOut);
    }

    private void editTrack() {
        Intent i = new Intent(getActivity(), TrackEditDetailsActivity.class);
        // Uses the same "trackId" extra as a plain tap.
        i.putExtra("trackId", ((RecordedTrack) selectedCardTrack).getId());
        startActivity(i);
    }

    private void showMap() {
        Intent mapIntent = new Intent(getActivity(), TrackDetailsMapActivity.class);
        // The map screen gets the local id under "track_id" and the name under "track_name".
        mapIntent.putExtra("track_id", ((RecordedTrack) selectedCardTrack).getId());
        mapIntent.putExtra("track_name", selectedCardTrack.getTrackName());
        getActivity().startActivity(mapIntent);
    }

    private void uploadTrack() {
        // Stored first, so that a retry after login uploads this same track.
        clickedTrack = (RecordedTrack) selectedCardTrack;
        TrackUploadService service = new TrackUploadService(getActivity(), this, clickedTrack);
        service.initUpload();
    }

}
