// Stand-in for the NetCheck measurement SDK: the measurement is not rebuilt, this receiver does nothing.
package de.garrotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NCmqAlarm extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
    }

}
