/*
 * Tests line simplification and the step that writes its result back to stored tracks. The first
 * test checks which points DouglasPeuckerOptimizer keeps at tolerances below and above the peak
 * height, and its edge cases. The second checks the great-circle distances the optimizer measures
 * with. The third fills two tracks through TrackProvider with the same five points, simplifies one
 * at a time, and checks the kept rows, the point count and the length stored on the track row.
 */
package com.rentavan.android.tracking;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The Douglas-Peucker simplification (tolerance in metres) and TrackSimplifyer applying it to the points of a
 * stored track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSimplificationTest {

    // a 222 m peak between two points on one parallel; the points in between lie on the legs
    private static final double[][] PEAK = {{48.000, 7.800}, {48.001, 7.802}, {48.002, 7.804}, {48.001, 7.806}, {48.000, 7.808}};

    /**
     * Wraps each {latitude, longitude} pair in a Position, keeping the array order.
     */
    private static List<Position> positions(double[][] points) {
        List<Position> list = new ArrayList<Position>();
        for (double[] p : points) {
            list.add(new Position(p[0], p[1]));
        }
        return list;
    }

    @Test
    public void optimizeKeepsPointsFartherThanTheTolerance() {
        List<Position> peak = positions(PEAK);
        // A 100 m tolerance is under the peak height, so the apex (index 2) stays. The points
        // between it and the ends lie on the legs and drop. At 300 m only the two endpoints
        // remain.
        assertEquals(Arrays.asList(peak.get(0), peak.get(2), peak.get(4)), DouglasPeuckerOptimizer.optimize(peak, 100));
        assertEquals(Arrays.asList(peak.get(0), peak.get(4)), DouglasPeuckerOptimizer.optimize(peak, 300));

        // a round trip: start and end coincide, so the distance is taken to that point
        List<Position> loop = positions(new double[][] {{48.0, 7.8}, {48.002, 7.8}, {48.0, 7.8}});
        // The middle point is 0.002° of latitude, about 222 m, from the shared start and end
        // point. It survives 100 m and drops at 300 m.
        assertEquals(3, DouglasPeuckerOptimizer.optimize(loop, 100).size());
        assertEquals(2, DouglasPeuckerOptimizer.optimize(loop, 300).size());

        List<Position> two = positions(new double[][] {{48.0, 7.8}, {48.0, 7.8001}});
        // Two points have nothing between them to drop, so they come back unchanged even at a
        // large tolerance.
        assertEquals(two, DouglasPeuckerOptimizer.optimize(two, 1000));
        // An empty input yields null, not an empty list.
        assertNull(DouglasPeuckerOptimizer.optimize(Collections.<Position>emptyList(), 1));
    }

    @Test
    public void greatCircleDistance() {
        assertEquals(2 * Math.PI * 6371 / 360, DouglasPeuckerOptimizer.getDistanceKm(0, 0, 0, 1), 1e-6);
        assertEquals(2 * Math.PI * 6371000 / 360, DouglasPeuckerOptimizer.getDistanceMeter(0, 0, 1, 0), 1e-3);
        // Identical coordinates must give exactly zero.
        assertEquals(0, DouglasPeuckerOptimizer.getDistanceKm(48.0, 7.85, 48.0, 7.85), 0);
    }

    @Test
    public void simplifyerDeletesDroppedPointsAndUpdatesTheTrack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long first = insertTrack(resolver);
        long last = insertTrack(resolver);
        for (double[] p : PEAK) {
            insertPoint(resolver, TrackProvider.geopositionsForTrack(first), p);
            // Rows for the second track go in through the URI for the newest track, so both tracks
            // end up with the same five points.
            insertPoint(resolver, TrackProvider.GEOPOSITION_TRACK_LAST_URI, p);
        }

        TrackSimplifyer simplifyer = new TrackSimplifyer(RuntimeEnvironment.getApplication());
        // Simplifying the first track by id must leave the second track's five rows untouched.
        simplifyer.simplify((int) first, 100);
        assertEquals(Arrays.asList(new Position(48.000, 7.800), new Position(48.002, 7.804), new Position(48.000, 7.808)),
                points(resolver, first));
        // Both kept legs, apex to each end, are mirror images, so the stored length is twice one
        // leg, in kilometres.
        double leg = DouglasPeuckerOptimizer.getDistanceKm(48.000, 7.800, 48.002, 7.804);
        assertTrack(resolver, first, 3, 2 * leg);
        assertEquals(5, points(resolver, last).size());

        // The overload without an id acts on the newest track. The first track keeps its three
        // points from the earlier call.
        simplifyer.simplify(300); // the same simplifyer again, on the newest track
        assertEquals(2, points(resolver, last).size());
        assertTrack(resolver, last, 2, DouglasPeuckerOptimizer.getDistanceKm(48.0, 7.800, 48.0, 7.808));
        assertEquals(3, points(resolver, first).size());
    }

    private static long insertTrack(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(TrackProvider.COLUMN_TRACKS_CREATED_AT, System.currentTimeMillis());
        // The new track's id is the last path segment of the URI that insert returns.
        return Long.parseLong(resolver.insert(TrackProvider.TRACK_URI, values).getLastPathSegment());
    }

    private static void insertPoint(ContentResolver resolver, Uri uri, double[] p) {
        ContentValues values = new ContentValues();
        values.put(TrackProvider.COLUMN_GPS_LAT, p[0]);
        values.put(TrackProvider.COLUMN_GPS_LONG, p[1]);
        resolver.insert(uri, values);
    }

    private static List<Position> points(ContentResolver resolver, long trackId) {
        List<Position> list = new ArrayList<Position>();
        // Ordering by "id" returns the points in insertion order, so the list can be compared with
        // the expected path.
        Cursor c = resolver.query(TrackProvider.geopositionsForTrack(trackId), null, null, null, "id");
        while (c.moveToNext()) {
            list.add(new Position(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude"))));
        }
        c.close();
        return list;
    }

    private static void assertTrack(ContentResolver resolver, long trackId, int points, double length) {
        Cursor c = resolver.query(Uri.withAppendedPath(TrackProvider.TRACK_URI, "" + trackId), null, null, null, null);
        c.moveToFirst();
        assertEquals(points, c.getInt(c.getColumnIndex("tracks_trackpoints")));
        // The stored length must equal the sum of the kept legs to within 1e-9 km.
        assertEquals(length, c.getDouble(c.getColumnIndex("length")), 1e-9);
        c.close();
    }
}
