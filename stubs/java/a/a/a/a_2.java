// Stand-in for the NetCheck measurement SDK: registration (nothing to register) and the permission request.
package a.a.a;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import de.garrotec.NCmqHelper;

public class a_2 {

    public static void a( Application app, String apiKey, String build ) {
    }

    public static void a( Activity activity, c... perms ) {
        String[] names = new String[perms.length];

        for( int idx = 0; idx < perms.length; idx++ ) {
            names[idx] = perms[idx].g;
        }
        a( activity, names );
    }

    public static void a( Activity activity, String... perms ) {
        // Before Android 6 every permission is granted at install time.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            activity.requestPermissions( perms, NCmqHelper.PERMISSION_REQ_CODE );
        }
    }
}
