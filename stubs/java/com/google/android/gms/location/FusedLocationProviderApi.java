// Stand-in for Google Play services' fused location provider, handing on to Android's
// LocationManager: the last location is the newest last-known one of its providers; updates come
// from the GPS provider and go to the caller's PendingIntent under KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationStandIn";

    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        final LocationManager manager = locationManager(client);
        Location newest = null;
        // Picks the newest last-known fix among the enabled providers by fix time, whereas the
        // fused API returns its own best last location.
        for (String provider : manager.getProviders(true)) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * A new request for the same PendingIntent replaces the earlier one.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                final Intent intent = new Intent().putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(context, 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "location receiver is gone", e);
                }
            }
        };
        synchronized (listeners) {
            removeLocationUpdates(client, callbackIntent);
            listeners.put(callbackIntent, listener);
        }
        // Only the GPS provider is asked, and the request's priority and fastest interval are
        // ignored, whereas the fused provider combines several sources and honours both.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                request.smallestDisplacement, listener, Looper.getMainLooper());
    }

    public PendingResult removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        final LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callbackIntent);
        }
        if (listener != null) {
            locationManager(client).removeUpdates(listener);
        }
        return new PendingResult(listener != null);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
