/*
 * Shows a modal analytics-consent dialog whose body is a WebView filled with HTML from string
 * resources, and records the user's answer. The first text is loaded on the main looper after a
 * 100 ms delay. When the page requests a URL ending in one of three resource names, the page is
 * replaced by that resource's HTML, and the back key restores the first text. Either button stores
 * the choice in the application object and in the preference pref_nc_analytics, passes it to
 * NCmqHelper.start, and then messages the optional handler.
 */
package com.rentavan.android.netcheck;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;

import de.garrotec.NCmqHelper;

public final class MQTools {
    //------------------------------------ C O N S T ------------------------------------------------------------------
    private static final String TAG = "MQTools";
    //------------------------------------ C O N S T R U C T I O N ----------------------------------------------------
    private MQTools() {}
    //------------------------------------ P U B L I C   S T A T I C   M E T H O D S ----------------------------------

    public static void showMQDialog( Activity activity, SharedPreferences sp, @Nullable Handler nfyOnDone, boolean cancellable ) {
        final Resources resources = activity.getResources();
        final WebView webView = new WebView( activity );
        // Read once and reused by the delayed first load and by the back-key handler, so both show
        // the same starting page.
        final String tVal = resources.getString( R.string.NCQA_ANALYTICS_TEXT );

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public void onLoadResource( WebView view, String url ) {
                String dVal = null;

                // Only these three URL endings swap the page content; any other requested resource
                // loads normally and leaves dVal null.
                if( url.endsWith( "NCQA_ANALYTICS_TEXT" ) ) {
                    dVal = resources.getString( R.string.NCQA_ANALYTICS_TEXT );
                } else if( url.endsWith( "NCQA_ANALYTICS_DATA" ) ) {
                    dVal = resources.getString( R.string.NCQA_ANALYTICS_DATA );
                } else if( url.endsWith( "NCQA_ANALYTICS_HASH" ) ) {
                    dVal = resources.getString( R.string.NCQA_ANALYTICS_HASH );
                }
                if( dVal != null ) {
                    // The asset base URL lets the HTML refer to files under the app's assets by
                    // relative path.
                    webView.loadDataWithBaseURL( "file:///android_asset/", dVal, "text/html", "UTF-8", null );
                }
            }

        } );

        // Load the initial text delayed
        ( new Handler( Looper.getMainLooper() ) ).postDelayed( new Runnable() {
            public void run() {
                webView.loadDataWithBaseURL( "file:///android_asset/", tVal, "text/html", "UTF-8", null );
            }
        }, 100 );

        // Back key reloads the initial text if the webview can go back, otherwise the dialog handles it
        webView.setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey( View v, int keyCode, KeyEvent event ) {
                    if( ( event.getAction() == KeyEvent.ACTION_DOWN )
                            && ( keyCode == KeyEvent.KEYCODE_BACK ) ) {
                        // With no history, returning false hands the key to the dialog, which
                        // closes only when cancellable is true.
                        if( !webView.canGoBack() ) {
                            return false;
                        }
                        webView.loadDataWithBaseURL( "file:///android_asset/", tVal, "text/html", "UTF-8", null );
                        return true;
                    }
                    return false;
                }
            }
        );
        DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                boolean flgEnable = false;
                // The listener is shared by both buttons, so any answer other than the positive
                // button stores false.
                if( which == DialogInterface.BUTTON_POSITIVE ) {
                    flgEnable = true;
                }
                GPSiesdroidApplication.ref().setAnalyticsAllowed( flgEnable );

                // apply() saves the preference in the background without blocking the click
                // handler.
                sp.edit().putBoolean( "pref_nc_analytics", flgEnable ).apply();
                // start() posts through the handler created in NCmqHelper.prepare, so prepare must
                // already have run or this call fails.
                NCmqHelper.start( flgEnable );

                if( nfyOnDone != null ) {
                    // Notify caller on dialog dismiss, but not cancel!
                    nfyOnDone.sendMessage( nfyOnDone.obtainMessage() );
                }
            }
        };
        AlertDialog alert = new AlertDialog.Builder( activity )
                .setPositiveButton( R.string.NCQA_ANALYTICS_BTN_ACCEPT, lis )
                .setNegativeButton( R.string.NCQA_ANALYTICS_BTN_DENIED, lis )
                .setTitle( R.string.NCQA_ANALYTICS_HEADER )
                .setCancelable( cancellable )
                .setView( webView )
                .create();

        alert.show();
    }

}
