// Stand-in for the NetCheck measurement SDK: error log.
package a.a.f;

import android.util.Log;

public class a_2 {

    public static void b( String tag, Throwable th ) {
        Log.e( tag, "MQ: failed", th );
    }
}
