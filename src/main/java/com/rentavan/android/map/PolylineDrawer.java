/*
 * Draws a track as one or more map polylines, either read from the local TrackProvider through a
 * CursorLoader or downloaded by a PolylineTask. drawPolyline clears earlier lines and starts one
 * of the two paths; a local track arrives in one piece in onLoadFinished, while a download streams
 * single points through onProgressUpdate. Streamed points build up in the points buffer and reach
 * a map line only when a new line number starts or onTaskComplete runs. Both paths add lines
 * through the activity's getDefaultPolyLine, so they take the current tile provider's colour.
 */
package com.rentavan.android.map;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.PolylineTask;
import com.rentavan.android.connection.ProgressUpdateListener;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.PolylineResult;
import com.rentavan.android.track.TrackUtils;
import com.rentavan.android.tracking.DouglasPeuckerOptimizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to draw a polyline of a given track on a Map Fragment.
 */
public class PolylineDrawer implements AsyncTaskCompleteListener,
                                          ProgressUpdateListener<PolylineResult>,
                                          LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "PolylineDrawer";

    private static final int LOADER_ID = 1;

    /**
     * showCompletePolylineOnMap moves the camera only when at least this many points exist, since
     * bounds cannot be built from none.
     */
    private static final int MIN_AVAILABLE_POINTS = 1;
    /**
     * A streamed point is kept only when its getDistanceMeter distance from the last kept point
     * exceeds this value.
     */
    private static final int MIN_TRACK_POINT_DISTANCE = 8;

    private static final String KEY_TRACK_ID = "track_id";

    private final AbstractMapFragmentActivity activity;
    
    /**
     * Buffer of streamed points not yet pushed to a map line; null between downloads, which
     * onProgressUpdate treats as the start of a new download.
     */
    private List<LatLng> points;
    
    /* List of polylines */
    private final List<Polyline> polylines = new ArrayList<Polyline>();

    /* The running download of a remote track */
    private PolylineTask polylineTask;

    /**
     * Constructor
     */
    public PolylineDrawer(final AbstractMapFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Draws a polyline for a given track identifier.
     *
     * @param trackId The track identifier.
     */
    public void drawPolyline(String trackId) {
        // A download still running for an earlier track is cancelled, so its points cannot reach
        // the new track's lines.
        if (polylineTask != null) {
            polylineTask.cancel(true);
        }
        // Lines of the previous track are removed from the map before the new track is loaded.
        if (polylines.size() > 0) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            polylines.clear();
        }

        if (TrackUtils.isInternalTrackId(trackId)) {
            Bundle args = new Bundle();
            args.putString(KEY_TRACK_ID, trackId);
            // restartLoader replaces any earlier load under the same ID, so only the latest local
            // track reaches onLoadFinished.
            activity.getLoaderManager().restartLoader(LOADER_ID, args, this);
        } else {
            // This drawer is passed as both the completion and the progress listener of the
            // download.
            polylineTask = new PolylineTask(this, this, trackId);
            polylineTask.execute();
        }
    }

    /**
     * Sets the color of the displayed Polyline.
     *
     * @param color The Color to set.
     */
    public void changePolylineColor(final int color) {
        // Only existing lines are recoloured; lines added later take their colour from
        // getDefaultPolyLineOptions.
        for (Polyline polyline : polylines) {
            polyline.setColor(color);
        }
    }

    /**
     * Shows the complete Polyline of the track on the map.
     */
    public void showCompletePolylineOnMap() {
        // Checking amount of available points. If there are less, selection of proper default camera position is not
        // possible.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int pointCount = 0;

        Iterator<Polyline> polylineIterator = polylines.iterator();

        while (polylineIterator.hasNext()) {
            Polyline polyline = polylineIterator.next();

            Iterator<LatLng> iterator = polyline.getPoints().iterator();

            while (iterator.hasNext()) {
                LatLng point = iterator.next();
                pointCount++;
                builder.include(point);
            }
        }

        // Copied into a final local so the anonymous callback below can read the count.
        final int numberOfPoints = pointCount;

        /* Sets the map on loaded callback */
        activity.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // With no points the builder has nothing to build from, so the camera is left
                // where it is.
                if (numberOfPoints >= MIN_AVAILABLE_POINTS) {
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
                    activity.getMap().moveCamera(cameraUpdate);
                }
            }
        });
    }

    @Override
    public void onTaskComplete(Object result) {
        // Pushes the points buffered since the last line switch onto the last line; getPoints
        // returns a list that must be given back through setPoints for the line to change.
        if (polylines.size() > 0) {
            Polyline last = polylines.get(polylines.size() - 1);
            List<LatLng> p = last.getPoints();
            p.addAll(points);
            last.setPoints(p);
        }
        // Clearing the buffer makes the next download's first fragment reset the lines.
        points = null;
    }

    @Override
    public void onTaskError(RentaVanErrorResponse errorResponse) {
        Log.i(TAG, "failed to get Coordinated, Status code: " + errorResponse.getHttpErrorCode());
    }

    @Override
    public void onProgressUpdate(PolylineResult fragment) {
        int number = fragment.getLineNumer();

        // First fragment of a new download. Earlier lines are removed from the map and the list.
        if (points == null) {
            points = new ArrayList<LatLng>();
            if (polylines.size() > 0) {
                for (Polyline polyline : polylines) {
                    polyline.remove();
                }
                polylines.clear();
            }
        }

        if (number > polylines.size()) {
            if (number > 1) {
                List<LatLng> p = polylines.get(number - 2).getPoints();
                p.addAll(points);
                polylines.get(number - 2).setPoints(p);
            }
            points = new ArrayList<LatLng>();
            polylines.add(activity.getDefaultPolyLine());
        }

        LatLng position = new LatLng(fragment.getPosition().getLatitude(), fragment.getPosition().getLongitude());
        // The first point of each line is always kept; later points only when far enough from the
        // last kept point, which thins dense tracks.
        if (points.size() == 0 || DouglasPeuckerOptimizer.getDistanceMeter(position.latitude,
                                                                     position.longitude,
                                                                     points.get(points.size() - 1).latitude,
                                                                     points.get(points.size() - 1).longitude)
            > MIN_TRACK_POINT_DISTANCE) {
            points.add(position);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Internal track IDs are parsed as numbers to build the TrackProvider URI for that track's
        // positions.
        return new CursorLoader(activity, TrackProvider.geopositionsForTrack(Long.parseLong(args.getString(KEY_TRACK_ID))),
                                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_ID) {
            Polyline polyline = activity.getDefaultPolyLine();

            // The buffer is reused only while reading rows and nulled afterwards, so a later
            // download still starts with a reset.
            points = new ArrayList<LatLng>();

            // Every row becomes one point of a single line, in cursor order, with no distance
            // filter.
            while (cursor.moveToNext()) {
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                points.add(new LatLng(latitude, longitude));
            }

            polyline.setPoints(points);
            points = null;
            
            polylines.add(polyline);

            // A local track is complete at once, so the camera can be fitted to it immediately.
            showCompletePolylineOnMap();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to implement
    }
}
