/*
 * Shows a help page for a given help context. showHelp starts this activity with the context
 * string as an intent extra, and onCreate reads that extra and loads the matching help URL into a
 * WebView. Links then load inside the same view through RentaVanWebViewClient, and the back key
 * steps through that view's history before leaving.
 */
package com.rentavan.android.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavan.android.R;

public final class HelpActivity extends AppCompatActivity {

    private static final String TAG = "HelpActivity";
    private WebView webView;
    private static final String EXTRA_CONTEXT = "context";

    public static void showHelp(Context context, String helpContext) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra(EXTRA_CONTEXT, helpContext);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_help);
        webView = (WebView) findViewById(R.id.webview_help);
        WebViewClient webViewClient = new RentaVanWebViewClient();
        webView.setWebViewClient(webViewClient);
        String helpContext = getIntent().getStringExtra(EXTRA_CONTEXT);
        Log.v(TAG, "context: " + helpContext);
        // A missing extra is concatenated into the query as the text "null".
        webView.loadUrl("https://m.trackhelp.example/androidHelp.do?helpContext=" + helpContext);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed while the WebView has history to return to; otherwise the key falls
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
