// Stand-in for the Google Play services client. Its only service here is location, served by
// Android's LocationManager, so connecting takes no time and always succeeds.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    private final Context context;
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnecting() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void blockingConnect(long timeout, TimeUnit unit) {
        // Connects at once and ignores the timeout here, whereas the library's call waits and
        // returns a ConnectionResult.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
