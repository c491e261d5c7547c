/*
 * Thins out a stored track: it loads the track's positions through the content resolver and passes
 * them with a tolerance to DouglasPeuckerOptimizer. It then deletes every stored position the
 * optimizer dropped, and writes the new point count and summed length back to the track row. The
 * public simplify overloads only choose the position and track URIs, either for the newest track
 * or for a given id, and the private simplify then drives the load, optimize and write steps. The
 * fields carry this state between calls, so one instance should not run two simplifications at
 * once.
 */
package com.rentavan.android.tracking;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Use the Douglas-Peucker algorithm to simplify a stored track.
 */
public class TrackSimplifyer {
    private static final String TAG = "TrackSimplifyer";

    private final ContentResolver contentResolver;

    /**
     * Holds the positions read by the last load; after a run it is reloaded so it mirrors what is
     * left in the database.
     */
    private final List<Position> trackpointList = new ArrayList<Position>();

    private Uri uriGeocoordinates;

    private Uri uriTrack;

    private double tolerance;


    public TrackSimplifyer(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }


    public TrackSimplifyer(Context context) {
        this.contentResolver = context.getApplicationContext().getContentResolver();
    }


    public void simplify(double tolerance) {
        this.tolerance = tolerance;
        // Both URIs must be set before the private simplify, which reads and writes through them.
        this.uriGeocoordinates = TrackProvider.GEOPOSITION_TRACK_LAST_URI;
        this.uriTrack = TrackProvider.TRACK_LAST_URI;
        Log.i(TAG, "Optimize newest track");
        simplify();
    }


    public void simplify(Integer trackId, double tolerance) {
        this.tolerance = tolerance;
        this.uriGeocoordinates = TrackProvider.geopositionsForTrack(trackId.intValue());
        this.uriTrack = Uri.withAppendedPath(TrackProvider.TRACK_URI, "" + trackId);
        Log.i(TAG, "Optimize track with id " + trackId);
        simplify();
    }


    private void simplify() {
        setTrackPointList();
        if (trackpointList.size() > 0) {
            writePositionsToDatabase(DouglasPeuckerOptimizer.optimize(trackpointList, tolerance));
        } else {
            Log.i(TAG, "nothing to optimize!");
        }
        Log.i(TAG, "Optimizing finished");

        // Reloads so the list shows the surviving positions rather than the dropped ones that
        // writePositionsToDatabase left in it.
        setTrackPointList();
    }


    private void setTrackPointList() {
        Position position;
        trackpointList.clear();
        final Cursor geopositionCursor = contentResolver.query(uriGeocoordinates, null, null, null, null);
        while (geopositionCursor.moveToNext()) {
            position = new Position();
            // Each row needs id, latitude and longitude columns; the id is later used to address
            // the row for deletion.
            position.setId(geopositionCursor.getLong(geopositionCursor.getColumnIndex("id")));
            position.setLatitude(geopositionCursor.getDouble(geopositionCursor.getColumnIndex("latitude")));
            position.setLongitude(geopositionCursor.getDouble(geopositionCursor.getColumnIndex("longitude")));
            trackpointList.add(position);
        }
        geopositionCursor.close();
    }


    private void writePositionsToDatabase(List<Position> trackpointListSimple) {
        Log.v(TAG, "++  Action-Uri: " + uriGeocoordinates);
        final ArrayList<ContentProviderOperation> listOfOperations = new ArrayList<ContentProviderOperation>();
        double singleDistance;
        double trackLength = 0d;
        ContentProviderOperation operation;


        // Keep only the points that were dropped by the simplification
        trackpointList.removeAll(trackpointListSimple);

        // delete positions which are not in trackpointListSimple
        for (Position trackpoint : trackpointList) {
            // One delete per dropped position, addressed by its row id; all of them run together
            // as one batch below.
            operation = ContentProviderOperation
                    .newDelete(TrackProvider.geopositionForId(trackpoint.getId()))
                    .build();
            listOfOperations.add(operation);
        }

        try {
            contentResolver.applyBatch("com.rentavan.android.database.TrackProvider", listOfOperations);
        } catch (RemoteException | OperationApplicationException e) {
            // A failed batch ends the method with an exception, so the track row below is not
            // updated.
            throw new UnsupportedOperationException();
        }

        // update amount of positions and track length for the track entry
        Position previousPosition = null;
        for (Position simplePosition : trackpointListSimple) {
            // calculate distance
            if (previousPosition != null) {
                // Length is the sum of getDistanceKm between consecutive kept points: for kept
                // points A, B, C it is d(A,B) + d(B,C), and a single kept point gives 0.
                singleDistance = DouglasPeuckerOptimizer.getDistanceKm(previousPosition.getLatitude(),
                        previousPosition.getLongitude(), simplePosition.getLatitude(),
                        simplePosition.getLongitude());
                trackLength += singleDistance;
            }
            previousPosition = simplePosition;
        }

        // write track-length und amount of positions to database
        final ContentValues tracksContentValues = new ContentValues();
        tracksContentValues.put("tracks_trackpoints", trackpointListSimple.size());
        tracksContentValues.put("length", trackLength);
        contentResolver.update(uriTrack, tracksContentValues, null, null);
    }

}
