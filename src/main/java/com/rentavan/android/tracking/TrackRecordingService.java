/*
 * Turns each location update into a live tracking result and, when the fix is good enough, stores
 * it in the current track. _updateLocation drops fixes without accuracy or worse than 20 m. It
 * then measures the step from the last stored point, recomputes length and speeds from the last
 * track row, and broadcasts the result locally. Storing runs later on the application's SQL
 * executor through WriteToDatabase, which inserts the point, thins the track with Douglas-Peucker
 * every 100 stored points, and writes the length and average speed back. The thinning threshold
 * persists in the douglas_peucker preference.
 */
package com.rentavan.android.tracking;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Position;
import com.rentavan.android.units.LengthUnit;
import com.rentavan.android.units.SpeedUnit;
import com.rentavan.android.units.SpeedUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrackRecordingService extends IntentService {
    private static final String TAG = "TrackRecordingService";
    public static final String CATEGORY_TRACKING = "tracking";
    public static final String EXTRA_RESULT = "result";
    /**
     * Minimum meters between consecutive stored points.
     */
    private static final float MIN_DISTANCE = 5;
    /**
     * Largest accepted accuracy radius in meters; coarser fixes are ignored.
     */
    private static final int MIN_ACCURACY = 20;
    /**
     * Speed in km/h below which a fix counts as standing still.
     */
    private static final double MIN_SPEED = 0.2;

    public TrackRecordingService() {
        super("TrackRecordingService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Location location = (Location) intent.getParcelableExtra("com.google.android.location.LOCATION");
        Log.v(TAG, "got new location: " + location);
        final Intent trackingIntent = _updateLocation(location);
        if (null != trackingIntent) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(trackingIntent);
        }
    }

    private Intent _updateLocation(final Location location) {
        if (location == null) {
            return null;
        }
        // Fixes without an accuracy estimate are rejected too, and no broadcast is sent for any
        // rejected fix.
        if (!location.hasAccuracy() || location.getAccuracy() > MIN_ACCURACY) {
            return null;
        }

        final ContentResolver contentResolver = getContentResolver();
        final TrackingResult result = new TrackingResult();
        result.setLocation(location);

        double distance = 0;
        double avgSpeed = 0;

        final double speed = SpeedUnit.METERPERSECOND.toKilometerPerHour(location.getSpeed());
        // A fix with no speed value counts as moving, while a reported speed under 0.2 km/h keeps
        // the point from being stored.
        final boolean minSpeed = !location.hasSpeed() || speed >= MIN_SPEED;
        Cursor c = contentResolver.query(TrackProvider.GEOPOSITION_TRACK_LAST_URI, null, null, null, "id DESC LIMIT 1");
        // distance to the last stored point, if there is one
        if (c.moveToFirst() && minSpeed) {
            distance = DouglasPeuckerOptimizer.getDistanceMeter(location.getLatitude(), location.getLongitude(),
                    c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
        }
        boolean updatePosition = minSpeed;

        // When a stored point exists, a step under 5 m is neither stored nor added to the length;
        // this includes the zero left when the fix is too slow. With no stored point yet, the
        // count is 0, so the first fix is stored whenever minSpeed holds.
        if (distance < MIN_DISTANCE && c.getCount() == 1) {
            updatePosition = false;
            distance = 0;
        }

        c.close();
        c = contentResolver.query(TrackProvider.TRACK_LAST_URI, null, null, null, null);
        if (c.moveToFirst()) {
            long creationTime = c.getLong(c.getColumnIndex("created_at"));
            final long currentTime = System.currentTimeMillis();
            final double currentLength = c.getDouble(c.getColumnIndex("length"));
            final long pauseLength = c.getLong(c.getColumnIndex("pause"));
            // Elapsed time excludes pauses and is truncated to whole seconds. Example: 1500 m over
            // 600 s is 2.5 m/s, or 9 km/h. 0 m over 0 s gives NaN, which is reset to 0.
            double currentDuration = currentTime - creationTime - pauseLength;
            currentDuration = TimeUnit.MILLISECONDS.toSeconds((long) currentDuration);

            final double totalLength = distance + currentLength;
            avgSpeed = SpeedUnit.METERPERSECOND.toKilometerPerHour(totalLength / currentDuration);
            if (Double.isNaN(avgSpeed)) {
                avgSpeed = 0;
            }
            result.setTrackLength(LengthUnit.METERS.toKilometers(totalLength));
            result.setAvgPace(SpeedUtils.formatPace(SpeedUnit.KILOMETERPERHOUR.toPacePerKilometer(avgSpeed)));
            result.setAvgSpeedInKmPerHour(avgSpeed);
            // Current speed and pace are set only when the fix reports a speed.
            if (location.hasSpeed()) {
                result.setSpeedInKmPerHour(speed);
                result.setPace(SpeedUtils.formatPace(SpeedUnit.KILOMETERPERHOUR.toPacePerKilometer(speed)));
            }
        }
        c.close();

        Log.v(TAG, "updatePosition = " + updatePosition);
        // Only latitude and longitude are queued. The average speed is the value computed above,
        // or 0 when there was no track row.
        if (updatePosition) {
            final ContentValues gps = new ContentValues();
            gps.put("latitude", location.getLatitude());
            gps.put("longitude", location.getLongitude());

            final ContentValues track = new ContentValues();
            track.put("average_speed", avgSpeed);

            // The write runs on the application's executor, so the broadcast can go out before the
            // point is stored.
            final Runnable sqlExecutable = this.new WriteToDatabase(track, gps);
            ((GPSiesdroidApplication) getApplication()).getSqlExecuter().execute(sqlExecutable);
        }
        // The min-distance flag tells receivers whether this fix was queued for storage.
        result.setMinDistance(updatePosition);
        final Intent trackingIntent = new Intent(CATEGORY_TRACKING);
        trackingIntent.putExtra(EXTRA_RESULT, result);
        return trackingIntent;
    }

    /**
     * This is an inner class, so it reaches the service's content resolver and shared preferences.
     * Each instance handles one fix.
     */
    private final class WriteToDatabase implements Runnable {
        private final ContentValues trackValues;
        private final ContentValues gps;
        /**
         * Track length in meters. It is loaded from the last track row, then increased or rebuilt
         * by the steps below.
         */
        private double length;
        /**
         * Number of newly stored points between Douglas-Peucker passes.
         */
        private static final int PEUCKER_INTERVAL = 100;

        private WriteToDatabase(final ContentValues track, final ContentValues gps) {
            trackValues = track;
            this.gps = gps;
        }

        /**
         * Order matters. The point is inserted before optimizeTrack so the pass counts it, and the
         * length is written afterwards so a rebuilt length wins. A zero length is not written,
         * which leaves the stored value in place.
         */
        @Override
        public void run() {
            final ContentResolver cr = getContentResolver();
            Cursor c = cr.query(TrackProvider.TRACK_LAST_URI, null, null, null, null);
            if (c.moveToLast()) {
                length = c.getDouble(c.getColumnIndex("length"));
            }
            c.close();

            writeCurrentPosition();
            optimizeTrack();

            if (length > 0) {
                trackValues.put("length", length);
            }

            cr.update(TrackProvider.TRACK_LAST_URI, trackValues, null, null);
        }

        private void writeCurrentPosition() {
            double lastDistance = 0;
            final ContentResolver cr = getContentResolver();
            Cursor c = cr.query(TrackProvider.GEOPOSITION_TRACK_LAST_URI, null, null, null, "id DESC LIMIT 1");
            if (c.moveToFirst()) {
                final double latEnd = c.getDouble(c.getColumnIndex("latitude"));
                final double lonEnd = c.getDouble(c.getColumnIndex("longitude"));
                lastDistance = DouglasPeuckerOptimizer.getDistanceMeter(gps.getAsDouble("latitude"),
                        gps.getAsDouble("longitude"), latEnd, lonEnd);
                // The 5 m gap is checked again against the point stored at write time. The first
                // point of a track is inserted unconditionally.
                if (lastDistance >= MIN_DISTANCE) {
                    cr.insert(TrackProvider.GEOPOSITION_TRACK_LAST_URI, gps);
                }
            } else {
                cr.insert(TrackProvider.GEOPOSITION_TRACK_LAST_URI, gps);
            }
            c.close();

            length += lastDistance >= MIN_DISTANCE ? lastDistance : 0;
        }


        public void optimizeTrack() {
            final ContentResolver cr = getContentResolver();
            final Cursor counter = cr.query(TrackProvider.GEOPOSITION_TRACK_LAST_URI, null, null, null, null);
            final int count = counter.getCount();
            final SharedPreferences preferences = getSharedPreferences("track", Context.MODE_PRIVATE);
            final int currentDouglasPeucker = preferences.getInt("douglas_peucker", PEUCKER_INTERVAL);
            // Runs only once the stored point count reaches the threshold, which starts at 100.
            if (count >= currentDouglasPeucker) {
                final List<Position> positionsToTest = new ArrayList<Position>();
                // Moves to the row just before the window, so moveToNext starts one row later.
                // Example: threshold 100 with 100 rows yields rows 1 to 99.
                counter.moveToPosition(currentDouglasPeucker - PEUCKER_INTERVAL);
                while (counter.moveToNext()) {
                    positionsToTest.add(new Position(counter.getInt(counter.getColumnIndex("id")),
                            counter.getDouble(counter.getColumnIndex("latitude")),
                            counter.getDouble(counter.getColumnIndex("longitude"))));
                }


                // optimize returns the points to keep. Removing them leaves positionsToTest
                // holding the dropped points, and those are deleted by id.
                final List<Position> positionsToRemove = DouglasPeuckerOptimizer.optimize(positionsToTest, 1);

                positionsToTest.removeAll(positionsToRemove);

                final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(positionsToTest.size());
                for (final Position currentPosition : positionsToTest) {
                    operations.add(ContentProviderOperation.newDelete(TrackProvider.geopositionForId(currentPosition.getId())).build());
                }
                // Batch failures are only logged; the length is still rebuilt and the threshold
                // still advanced.
                try {
                    cr.applyBatch("com.rentavan.android.database.TrackProvider", operations);
                } catch (final RemoteException e) {
                    Log.e(TAG, "error applying batch", e);
                } catch (final OperationApplicationException e) {
                    Log.e(TAG, "error applying batch", e);
                }

                // The length is rebuilt from scratch by summing the distances between consecutive
                // rows of the counter cursor.
                length = 0;
                Position lastPosition = null;
                counter.moveToFirst();
                do {
                    final Position position = new Position(counter.getInt(counter.getColumnIndex("id")),
                            counter.getDouble(counter.getColumnIndex("latitude")),
                            counter.getDouble(counter.getColumnIndex("longitude")));
                    if (lastPosition != null) {
                        length += DouglasPeuckerOptimizer.getDistanceMeter(lastPosition.getLatitude(), lastPosition.getLongitude(),
                                position.getLatitude(), position.getLongitude());
                    }
                    if (!counter.moveToNext()) {
                        // The next threshold is the old one plus 100 minus the number of deleted
                        // points. Example: threshold 100 with 30 deletions gives 170, so the next
                        // pass comes about 100 stored points later and its window starts at row
                        // 70.
                        preferences.edit().putInt("douglas_peucker", currentDouglasPeucker + PEUCKER_INTERVAL - positionsToTest.size()).apply();

                        break;
                    }
                    lastPosition = position;
                } while (true);
            }
            counter.close();
        }
    }
}
