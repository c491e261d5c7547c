// Stand-in for the NetCheck measurement SDK: the Android permissions the measurement asks for.
package a.a.a;

import android.Manifest;

public enum c {
    ACCESS_COARSE_LOCATION( Manifest.permission.ACCESS_COARSE_LOCATION ),
    ACCESS_FINE_LOCATION( Manifest.permission.ACCESS_FINE_LOCATION ),
    READ_PHONE_STATE( Manifest.permission.READ_PHONE_STATE ),
    READ_CALL_LOG( Manifest.permission.READ_CALL_LOG );

    public final String g;

    c( String g ) {
        this.g = g;
    }
}
