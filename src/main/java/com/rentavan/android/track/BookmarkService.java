/*
 * Keeps the user's bookmarked tracks in the local database and mirrors each change to the server.
 * Adding or deleting writes the local state first and then calls the remote service; the Add and
 * Delete callbacks mark the row uploaded or remove it only once the server confirms.
 * synchronizeWithServer fetches the server list, and synchronize reconciles it with the local
 * bookmark rows on a separate thread, matching them by file id. Failed server calls are only
 * logged, so the local flags stay as they were and a later synchronize acts on them again.
 */
package com.rentavan.android.track;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.database.DatabaseService;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Favorites;
import com.rentavan.android.domain.Track;

import java.util.Iterator;
import java.util.List;

public class BookmarkService {
    private static final String TAG = BookmarkService.class.getSimpleName();
    private final RentaVanRemoteService remoteService;
    private final GPSiesdroidApplication application;
    private final DatabaseService databaseService;

    public BookmarkService(final Context context) {
        this.application = (GPSiesdroidApplication) context.getApplicationContext();
        this.databaseService = application.getDatabaseService();
        this.remoteService = application.getRemoteService();
    }

    public void addBookmark(final Track track) {
        databaseService.addTrackToFavorites(track);
        addBookmarkToServer(track);
    }

    private void addBookmarkToServer(final Track track) {
        // The authenticated hash is read at call time, so the entry goes to whichever user is
        // current then.
        remoteService.addUserFavorite(track, application.getApplicationUser().getAuthenticatedHash(), new Add(track));
    }

    public void deleteBookmark(final Track track) {
        // The row is only flagged deleted here; Delete removes it after the server confirms. If
        // the server call fails the flag stays, and the next synchronize calls deleteBookmark
        // again while the server still lists the track.
        databaseService.setBookmarkDeleted(track);
        remoteService.removeUserFavorite(track, application.getApplicationUser().getAuthenticatedHash(), new Delete(track));
    }

    public void synchronizeWithServer() {
        // Without a network nothing happens and no callback runs.
        if (application.isNetworkAvailable()) {
            remoteService.getUserFavorites(application.getApplicationUser().getAuthenticatedHash(), new Synchronize());
        }
    }

    private void synchronize(final List<Track> tracksOnServer) {
        // The reconciliation runs on its own thread, not on the thread the Synchronize callback is
        // called on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = application.getContentResolver().query(TrackProvider.BOOKMARKS_URI, null, null, null, null);
                // With no local bookmarks every server track is stored as uploaded; the while loop
                // below then has no rows to visit.
                if (cursor.getCount() == 0) {
                    for (Track track : tracksOnServer) {
                        databaseService.addUploadedTrackToFavorites(track);
                    }
                }

                while (cursor.moveToNext()) {
                    boolean found = false;
                    Track track = new Track(cursor.getString(cursor.getColumnIndex("track_name")));
                    track.setFileId(cursor.getString(cursor.getColumnIndex("fileId")));
                    // Rows without a file id are never matched, uploaded or removed here.
                    if (track.getFileId() == null) {
                        continue;
                    }

                    // Boolean.parseBoolean gives true only for the text true, ignoring case;
                    // anything else, null included, is false.
                    boolean deleted = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("bookmarks_deleted")));
                    boolean uploaded = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("bookmarks_uploaded")));

                    // look for this track in tracksOnServer
                    for (Iterator<Track> it = tracksOnServer.iterator(); it.hasNext();) {
                        Track trackOnServer = it.next();
                        // A server entry without a file id is dropped, and the search goes on.
                        if (trackOnServer.getFileId() == null) {
                            it.remove();
                            continue;
                        }
                        if (trackOnServer.getFileId().equals(track.getFileId())) {
                            found = true;
                            it.remove();
                            break;
                        }
                    }

                    if (!found) {
                        // A row that was uploaded but is gone from the server is removed locally;
                        // a row never uploaded is sent to the server through addBookmark.
                        if (uploaded) {
                            databaseService.removeTrackFromFavorites(track);
                        } else {
                            addBookmark(track);
                        }
                    } else {
                        // A row flagged deleted that the server still lists gets the server delete
                        // issued again.
                        if (deleted) {
                            deleteBookmark(track);
                        }
                    }

                    // Server tracks still unmatched at this point are stored locally as uploaded
                    // bookmarks.
                    for (Track t : tracksOnServer) {
                        databaseService.addUploadedTrackToFavorites(t);
                    }
                }
                cursor.close();
            }
        }).start();
    }

    private final class Add implements AsyncTaskCompleteListener<Favorites> {
        private final Track track;

        private Add(Track track) {
            this.track = track;
        }

        @Override
        public void onTaskComplete(Favorites result) {
            // Marks the row uploaded, so a later synchronize that no longer finds it on the server
            // removes it locally instead of uploading it again.
            databaseService.setBookmarkUploaded(track);
        }

        @Override
        public void onTaskError(RentaVanErrorResponse<Favorites> errorResponse) {
            // Only logs; the row stays not uploaded, so the next synchronize calls addBookmark for
            // it if the server does not list it.
            Log.i(TAG, "error while adding a track to rentavan bookmarks. Status Code: " + errorResponse.getHttpErrorCode());
        }
    }

    private final class Delete implements AsyncTaskCompleteListener<Favorites> {
        private final Track track;

        private Delete(Track track) {
            this.track = track;
        }

        @Override
        public void onTaskComplete(Favorites result) {
            databaseService.removeTrackFromFavorites(track);
        }

        @Override
        public void onTaskError(RentaVanErrorResponse<Favorites> errorResponse) {
            Log.i(TAG, "error while deleting a track to rentavan bookmarks. Status Code: " + errorResponse.getHttpErrorCode());
        }
    }

    private final class Synchronize implements AsyncTaskCompleteListener<Favorites> {

        @Override
        public void onTaskComplete(Favorites result) {
            synchronize(result);
        }

        @Override
        public void onTaskError(RentaVanErrorResponse<Favorites> errorResponse) {
            Log.i(TAG, "error while synchronize bookmarks with rentavan. Status Code: " + errorResponse.getHttpErrorCode());
        }
    }
}
