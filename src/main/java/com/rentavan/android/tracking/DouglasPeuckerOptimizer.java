/*
 * Simplifies a recorded track with the Ramer-Douglas-Peucker method and provides the great-circle
 * distance helpers that it and the recording service use. optimize keeps a stack of index
 * segments. For each segment it asks distance how far every interior point lies from the chord,
 * marks the farthest point as kept when it lies beyond the tolerance, and then splits the segment
 * there. distance uses a flat latitude/longitude plane only to find the nearest point on the
 * chord, then measures the real gap in meters through getDistanceMeter, which wraps getDistanceKm.
 */
package com.rentavan.android.tracking;

import android.util.Log;

import com.rentavan.android.domain.Position;
import com.rentavan.android.units.LengthUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class DouglasPeuckerOptimizer {
    private static final String TAG = DouglasPeuckerOptimizer.class.getSimpleName();
    private static final double ONE_HUNDRED_EIGHTY = 180.0;
    private static final double DEG_TO_RAD = Math.PI / ONE_HUNDRED_EIGHTY;

    /**
     * Ramer-Douglas-Peucker simplification.
     *
     * @param track     Das gegebene Polygon, bestehend aus mindestens 3 Knoten.
     * @param tolerance wird in Metern angegeben.
     * @return Das resultierende, teilweise reduzierte Polygon, welches ebenfalls eine Liste von Knoten ist.
     */

    public static List<Position> optimize(final List<Position> track, final double tolerance) {
        final List<Position> retVal = new ArrayList<Position>();
        final int trackSize = track.size();

        // An empty track yields null, not an empty list, so callers must check for it. One or two
        // points come back unchanged because only the endpoints are marked.
        if (trackSize == 0) {
            Log.i(TAG, "no track to optimize -- size = 1!");
            return null;
        }
        final Stack<int[]> stack = new Stack<int[]>();
        // Per-point keep marker: zero drops the point and any non-zero value keeps it. Kept
        // interior points hold their distance from the chord, while both endpoints hold 1.0 so
        // they are always returned.
        final double[] useVertice = new double[trackSize];
        useVertice[0] = 1.0;
        useVertice[trackSize - 1] = 1.0;

        Log.v(TAG, String.format("Start optimization: for list w/ size: %d", trackSize));
        final long start = System.nanoTime();

        if (trackSize > 2) {
            // Each stack entry is a [start, end] index pair whose endpoints are already kept.
            // Example: for A, B, C with B 3 m off the line AC and tolerance 1, B is marked and
            // [0,1] and [1,2] are pushed; these have no interior points, so the loop ends.
            stack.push(new int[]{0, (trackSize - 1)});
            while (stack.size() > 0) {
                final int[] currentStackItem = stack.pop();
                double maxDistance = 0;
                int maxIndex = 0;

                for (int i = currentStackItem[0] + 1; i < currentStackItem[1]; i++) {
                    final double distance = distance(track.get(i), track.get(currentStackItem[0]), track.get(currentStackItem[1]));
                    if (distance > maxDistance) {
                        maxDistance = distance;
                        maxIndex = i;
                    }
                }

                // The test is strictly greater, so a point exactly at the tolerance is dropped. If
                // nothing exceeds it, every interior point of this segment stays unmarked.
                if (maxDistance > tolerance) {
                    useVertice[maxIndex] = maxDistance;
                    stack.push(new int[]{currentStackItem[0], maxIndex});
                    stack.push(new int[]{maxIndex, currentStackItem[1]});
                }
            }
        }

        int inPoints = 0;
        int outPoints = 0;
        // Points are copied by index, so the output keeps the input order rather than the stack
        // order.
        for (Position position : track) {
            if (useVertice[inPoints] != 0) {
                retVal.add(position);
                outPoints++;
            }
            inPoints++;
        }
        final long durationNS = System.nanoTime() - start;
        final long durationMS = TimeUnit.NANOSECONDS.toMillis(durationNS);

        Log.d(TAG, String.format("Simplified Track: inPoints=%d,  outPoints=%d, " +
                "tolerance=%f in %d ms", inPoints, outPoints, tolerance, durationMS));


        return retVal;
    }

    /**
     * Returns meters from point to the segment lineStart-lineEnd. r is the projection of point
     * onto the segment, as a fraction of its length in radian lat/lon space: r <= 0 snaps to
     * lineStart, r >= 1 snaps to lineEnd, and r = 0.5 measures to the midpoint. Equal endpoints
     * are handled first, so lAPSquared is never zero.
     */
    private static double distance(final Position point, final Position lineStart, final Position lineEnd) {
        if (lineStart.equals(lineEnd)) {
            return getDistanceMeter(lineEnd.getLatitude(), lineEnd.getLongitude(), point.getLatitude(), point.getLongitude());
        }

        final double pX = point.getLatitude() * DEG_TO_RAD;
        final double pY = point.getLongitude() * DEG_TO_RAD;

        final double aX = lineStart.getLatitude() * DEG_TO_RAD;
        final double aY = lineStart.getLongitude() * DEG_TO_RAD;

        final double bX = lineEnd.getLatitude() * DEG_TO_RAD;
        final double bY = lineEnd.getLongitude() * DEG_TO_RAD;

        final double deltaXBA = bX - aX;
        final double deltaYBA = bY - aY;

        final double deltaAPX = pX - aX;
        final double deltaAPY = pY - aY;

        final double dotABAP = deltaXBA * deltaAPX + deltaYBA * deltaAPY;
        final double lAPSquared = deltaXBA * deltaXBA + deltaYBA * deltaYBA;
        final double r = dotABAP / lAPSquared;

        if (r <= 0) {
            return getDistanceMeter(point.getLatitude(), point.getLongitude(), lineStart.getLatitude(), lineStart.getLongitude());
        } else if (r >= 1) {
            return getDistanceMeter(point.getLatitude(), point.getLongitude(), lineEnd.getLatitude(), lineEnd.getLongitude());
        } else {
            return getDistanceMeter(point.getLatitude(), point.getLongitude(),
                    lineStart.getLatitude() + r * (lineEnd.getLatitude() - lineStart.getLatitude()),
                    lineStart.getLongitude() + r * (lineEnd.getLongitude() - lineStart.getLongitude()));
        }
    }

    /**
     * Uses the spherical law of cosines on colatitudes (90 minus latitude) with a 6371 km radius.
     * Rounding can push the cosine sum just above 1, where acos yields NaN, as with identical or
     * very close points; that case returns 0.
     */
    public static double getDistanceKm(final double latA, final double lonA, final double latB, final double lonB) {
        double distance;
        final double radius = LengthUnit.METERS.toKilometers(6371000.0);
        final double deltaLongitude = Math.toRadians(Math.abs(lonA - lonB));
        final double p1 = Math.toRadians(Math.abs(90 - latA));
        final double p2 = Math.toRadians(Math.abs(90 - latB));
        final double cosp1 = Math.cos(p1);
        final double sinp1 = Math.sin(p1);
        final double cosp2 = Math.cos(p2);
        final double sinp2 = Math.sin(p2);
        final double cosdeltaLongitude = Math.cos(deltaLongitude);
        final double arccos = cosp1 * cosp2 + sinp1 * sinp2 * cosdeltaLongitude;
        final Double rc = Math.acos(arccos);
        if (rc == null || rc.isNaN()) {
            return 0d;
        } else {
            distance = rc * radius;
        }

        return distance;
    }

    public static double getDistanceMeter(final double latA, final double lonA, final double latB, final double lonB) {
        return LengthUnit.KILOMETERS.toMeters(getDistanceKm(latA, lonA, latB, lonB));
    }
}
