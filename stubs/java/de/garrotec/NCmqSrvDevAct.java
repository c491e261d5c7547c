// Stand-in for the NetCheck measurement SDK: only the service type an app may extend, no behaviour.
package de.garrotec;

import android.app.Service;

public abstract class NCmqSrvDevAct extends Service {

}
