// Stand-in for the Google Analytics hit builders: analytics is not rebuilt, so a hit is empty.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            // Empty here, whereas the library's builder sets the hit type.
            return new HashMap<>();
        }
    }
}
