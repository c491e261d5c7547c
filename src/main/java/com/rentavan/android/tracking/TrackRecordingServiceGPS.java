/*
 * Runs as an Android service that, when its start intent carries a notification under
 * "SP_NOTIFICATION", moves itself to the foreground with that notification, and hands bound
 * clients a LocalBinder that returns the running instance. The static stop() cancels that same
 * notification and then stops the service. Both sides use TAG.hashCode() as the notification id,
 * so the two must stay in step.
 */
package com.rentavan.android.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.rentavan.android.GPSiesdroidApplication;

public final class TrackRecordingServiceGPS extends Service {
    private static final String TAG = "TrackRecordingServiceGPS";
    private final LocalBinder _mLocBind = new LocalBinder();

    public static void stop() {
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        final NotificationManager notifMan = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        @SuppressWarnings("CanBeFinal")
        final Intent trackService = new Intent(app, TrackRecordingServiceGPS.class);

        notifMan.cancel(TAG.hashCode());
        app.stopService(trackService);
    }

    private android.app.Notification _mPrmNf;

    @Override
    public final void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this._mLocBind;
    }

    @Override
    public final int onStartCommand(Intent pIntent, int pFlags, int startID) {

        if (pIntent != null) {
            _mPrmNf = pIntent.getParcelableExtra("SP_NOTIFICATION");

            if (_mPrmNf != null) {
                // Without a notification in the intent, the service keeps running but is not
                // placed in the foreground.
                this.startForeground(TAG.hashCode(), _mPrmNf);
            }
        }
        return super.onStartCommand(pIntent, pFlags, startID);
    }

    public final class LocalBinder extends Binder {
        public TrackRecordingServiceGPS getService() {
            return TrackRecordingServiceGPS.this;
        }
    }
}
