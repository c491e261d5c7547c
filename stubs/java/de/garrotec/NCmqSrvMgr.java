// Stand-in for the NetCheck measurement SDK: the measurement is not rebuilt, this service does nothing.
package de.garrotec;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NCmqSrvMgr extends Service {

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

}
