// Stand-in for the NetCheck measurement SDK: build facts of the device.
package de.garrotec.c;

import android.os.Build;

public class n {
    public static final boolean e = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
}
