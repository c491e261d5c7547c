// Stand-in for the Appboy marketing SDK's activity lifecycle listener (sessions and in-app
// messages): the marketing service is not rebuilt, so it does nothing.
package com.appboy;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * All callbacks are empty, so unlike Appboy's listener this stub opens and closes no sessions.
 */
public class AppboyLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

    public AppboyLifecycleCallbackListener(boolean sessionHandlingEnabled, boolean registerInAppMessageManager) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
