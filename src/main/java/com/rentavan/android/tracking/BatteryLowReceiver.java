/*
 * Posts a low-battery alert whenever this receiver gets a broadcast, and it ignores the intent's
 * contents. Tapping the alert opens TrackingActivity and dismisses it. The notification id is
 * fixed, so a repeat broadcast replaces the earlier alert instead of adding another.
 */
package com.rentavan.android.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.rentavan.android.RentaVanNotification;
import com.rentavan.android.R;

/**
 * Show notification of low battery during tracking recording
 */
public class BatteryLowReceiver extends BroadcastReceiver {
    /**
     * Vibration pattern in milliseconds, alternating off and on: wait 1 s, vibrate 1 s, pause 1 s,
     * vibrate 1 s.
     */
    private static final long[] VIBRATION_DURATION = {1000, 1000, 1000, 1000};
    /**
     * Milliseconds the red LED stays on, and then off, in each blink cycle.
     */
    private static final int LIGHT_DURATION = 3000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent with request code 0 instead
        // of creating a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TrackingActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.battery_low_notification))
                .setContentText(context.getString(R.string.battery_low_notification_content))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(contentIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(VIBRATION_DURATION)
                .setLights(Color.RED, LIGHT_DURATION, LIGHT_DURATION)
                .setAutoCancel(true).build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(RentaVanNotification.LOW_BATTERY.getId(), notification);
    }
}
