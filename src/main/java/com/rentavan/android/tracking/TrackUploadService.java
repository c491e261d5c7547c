/*
 * Uploads a recorded track for the logged-in user and relays upload events to a caller's
 * UploadStatusListener. initUpload runs its checks, then on a new thread queries the track's
 * positions, turns them into CSV text and hands that with the track's metadata to an UploadTask.
 * Because this object is the task's listener, every event passes through the overrides here. They
 * mark the track uploaded on success or localize one error before forwarding. Static helpers show
 * a login prompt and open a finished upload's detail screen.
 */
package com.rentavan.android.tracking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.track.TrackDetailsTextActivity;
import com.rentavan.android.upload.UploadEntityBuilder;
import com.rentavan.android.upload.UploadStatusListener;
import com.rentavan.android.upload.UploadTask;

public class TrackUploadService implements UploadStatusListener {

    private static final String TAG = "TrackUploadService";
    public static final int REQUEST_LOGIN = 1;
    private final UploadStatusListener callback;
    private final RecordedTrack track;
    private final Context context;

    public TrackUploadService(Context context, UploadStatusListener callback, RecordedTrack track) {
        // Only the application context is kept, and it is cast to GPSiesdroidApplication later, so
        // the app's Application class must be that type.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.track = track;
    }

    public void initUpload() {
        final AuthenticatedUser user = ((GPSiesdroidApplication) context).getApplicationUser();
        // Checks run in this order, and the first one that fails reports to the callback and
        // stops; only when all of them pass is onUploadStarted sent and the upload begun.
        if (!user.isAuthenticated()) {
            callback.onLoginFailed();
        } else if (!((GPSiesdroidApplication) context).isNetworkAvailable()) {
            callback.onUploadFailed(context.getString(R.string.check_connection));
        } else if (TextUtils.isEmpty(track.getTrackName())) {
            callback.onUploadFailed(context.getString(R.string.error_enter_route_name));
        } else if (track.getTracktypes().size() == 0) {
            callback.onUploadFailed(context.getString(R.string.error_select_tracktype));
        } else {
            callback.onUploadStarted();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The query and CSV building run off the calling thread; the track id is a
                    // String and must parse as a long.
                    final Cursor geopositionCursor = context.getContentResolver().query(
                            TrackProvider.geopositionsForTrack(Long.parseLong(track.getId())), null, null, null, null);
                    _upload(buildTrackFile(geopositionCursor), user);
                    geopositionCursor.close();
                }
            }).start();
        }
    }

    private String buildTrackFile(Cursor geopositionCursor) {
        // Produces a header line and then one line per position, such as "52.5,13.4," followed by
        // a newline, with no value after the last comma.
        final StringBuilder track = new StringBuilder(100);
        track.append("Latitude,Longitude,Elevation\n");
        while (geopositionCursor.moveToNext()) {
            track.append(geopositionCursor.getDouble(geopositionCursor
                    .getColumnIndex("latitude")));
            track.append(',');
            track.append(geopositionCursor.getDouble(geopositionCursor
                    .getColumnIndex("longitude")));
            track.append(',');
            track.append('\n');
        }
        return track.toString();
    }

    public static void createLoginDialog(final Activity activity) {
        // Without a fragment, the login result returns to the activity's onActivityResult.
        createLoginDialog(activity, null);
    }

    /**
     * With a fragment, the login result returns to the fragment's onActivityResult instead.
     */
    public static void createLoginDialog(final Activity activity, final Fragment fragment) {
        // The dialog can't be dismissed by back or outside taps, so the user must choose login or
        // cancel; login starts LoginAccountActivity with action "login" and request code
        // REQUEST_LOGIN.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dialog_notLoggedIn_itle))
                .setMessage(R.string.dialog_not_logged_in_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final Intent intent = new Intent(activity, LoginAccountActivity.class);
                        intent.setAction("login");
                        if (fragment != null) {
                            fragment.startActivityForResult(intent, REQUEST_LOGIN);
                        } else {
                            activity.startActivityForResult(intent, REQUEST_LOGIN);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_btn, null)
                .create().show();
    }


    public static void openUploadedTrack(Context context, String message) {
        // Only a message with exactly one "fileId=" yields two parts: for "done fileId=42" the
        // parts are "done " and "42", and "42" is passed on. Any other message opens nothing.
        final String[] fileId = message.split("fileId=");
        if (fileId.length == 2) {
            final Intent intent = new Intent(context, TrackDetailsTextActivity.class);
            intent.putExtra("fileId", fileId[1]);
            final int backgroundImgResId = ((GPSiesdroidApplication) context.getApplicationContext()).getBackgroundResourceId();
            intent.putExtra("backgroundImg", backgroundImgResId);
            context.startActivity(intent);
        }
    }

    @Override
    public void onUploadFinished(String message) {
        final ContentValues values = new ContentValues();
        // The flag is stored as the text "true" in the track row found by the track's id.
        values.put("uploaded", "true");
        context.getContentResolver().update(Uri.withAppendedPath(TrackProvider.TRACK_URI, track.getId()), values, null, null);
        callback.onUploadFinished(message);
    }

    @Override
    public void onUploadFailed(String message) {

        // Only the raw "CommunicationError" code is swapped for a localized text; other messages
        // go through unchanged.
        if (message.equals("CommunicationError"))
            message = context.getString(R.string.communication_error_upload);
        callback.onUploadFailed(message);
    }

    @Override
    public void onUploadStarted() {
        callback.onUploadStarted();
    }

    @Override
    public void onLoginFailed() {
        callback.onLoginFailed();
    }

    @Override
    public void uploadProgress(int progress) {
        callback.uploadProgress(progress);
    }

    private void _upload(String trackFile, AuthenticatedUser user) {
        // Encoded with the platform's default charset.
        final byte[] uploadTrackFile = trackFile.getBytes();
        Log.i(TAG, "trackname: " + track.getTrackName());
        Log.i(TAG, "visibility: " + track.getStatus());
        final UploadEntityBuilder builder = new UploadEntityBuilder()
                .setLoginHash(user.getAuthenticatedHash())
                .setStatus(track.getStatus())
                .setTrackName(track.getTrackName())
                .setDescription(track.getDescription());
        builder.setTrackTypes(track.getTracktypes());
        builder.setTrackClassifications(track.getTrackClassifications());
        builder.setTrackCharacters(track.getTrackCharacters());
        builder.setTrackAttributes(track.getTrackAttributes());
        builder.setTrackRoadbeds(track.getTrackRoadbeds());
        builder.setTrackRoads(track.getTrackRoads());
        builder.setUploadFile(uploadTrackFile);
        // On the serial executor this task runs one at a time with other tasks queued there, and
        // it reports back to this object rather than to the callback directly.
        new UploadTask(this, builder.build()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }
}
