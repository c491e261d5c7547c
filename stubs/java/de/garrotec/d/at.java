// Stand-in for the NetCheck measurement SDK: shows the given doze hint as a plain dialog.
package de.garrotec.d;

import android.app.AlertDialog;
import android.content.Context;

public class at {

    public static void a( Context ctx, String hdr, String msg, String btn ) {
        new AlertDialog.Builder( ctx ).setTitle( hdr ).setMessage( msg ).setPositiveButton( btn, null ).show();
    }
}
