/*
 * Loads each requested link into the same WebView and returns true, so navigation stays inside
 * that view.
 */
package com.rentavan.android.help;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RentaVanWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
