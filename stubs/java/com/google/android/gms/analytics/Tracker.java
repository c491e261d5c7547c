// Stand-in for the Google Analytics tracker: analytics is not rebuilt, so it sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit here, whereas the library's Tracker dispatches it.
     */
    public void send(Map<String, String> hit) {
    }
}
