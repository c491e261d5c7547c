/*
 * Checks and requests location permissions, and switches a background GPS request on and off. On
 * devices or target SDKs below Android 6.0, the checks report permission as granted and
 * permRequest does nothing, which matches install-time permissions. gpsActivate registers one
 * shared static listener, created once under the application object's lock, and gpsDeactivate
 * removes that same listener. The listener ignores every callback, so the request only keeps the
 * GPS provider running.
 */
package com.rentavan.android.tracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentavan.android.GPSiesdroidApplication;

public final class GPStools {

    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult can
     * match it.
     */
    public static final int PERMISSION_REQ_CODE = 111;
    private static LocationListener _sLocLst;

    private GPStools() {
    }

    public static boolean hasPermCoarse(final Context paContext) {
        // if the app does not use new "permissions management"
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || ((paContext.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M))) {
            return true;
        }

        return (ContextCompat.checkSelfPermission(paContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasPermFine(final Context paContext) {
        // if the app does not use new "permissions management"
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || ((paContext.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M))) {
            return true;
        }

        return (ContextCompat.checkSelfPermission(paContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void permRequest(final Activity paActivity) {
        // Asks for fine and coarse location in one dialog unless both are already granted.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (paActivity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M)) {
            if ((ContextCompat.checkSelfPermission(paActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    & (ContextCompat.checkSelfPermission(paActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                return; // already granted
            }
            ActivityCompat.requestPermissions(paActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQ_CODE);
        }
    }

    @SuppressLint("MissingPermission")
    public static void gpsActivate() {
        // When called on the main thread, the method restarts itself on a new worker thread and
        // returns at once, so the caller never waits for the permission check and registration.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread() {
                @Override
                public void run() {
                    gpsActivate();
                }
            }.start();
            return;
        }

        GPSiesdroidApplication lApp = GPSiesdroidApplication.ref();
        // Returns silently without fine permission. Otherwise the request below asks for GPS fixes
        // at least 2000 ms and 10 m apart, delivered on the main looper.
        if (!hasPermFine(lApp)) {
            return; // shouldn't happen really, permission has to be checked before calling this method -- see permRequest()
        }
        // Locking on the application object keeps concurrent callers from creating two listeners.
        // _sLocLst is never reset, so later calls reuse the same listener.
        synchronized (lApp) {
            if (_sLocLst == null) {
                _sLocLst = new LocationListener() {
                    @Override
                    public void onStatusChanged(final String paProvider, final int paStatus, final Bundle paExtras) {
                    }

                    @Override
                    public void onProviderEnabled(final String paProvider) {
                    }

                    @Override
                    public void onProviderDisabled(final String paProvider) {
                    }

                    @Override
                    public void onLocationChanged(final Location paLocation) {
                    }
                };
            }
        }
        ((LocationManager) lApp.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 10.0f, _sLocLst, Looper.getMainLooper());
    }

    public static void gpsDeactivate() {
        // Nothing can be removed before the first gpsActivate has created the listener.
        if (_sLocLst == null) {
            return;
        }
        ((LocationManager) GPSiesdroidApplication.ref().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_sLocLst);
    }
}
