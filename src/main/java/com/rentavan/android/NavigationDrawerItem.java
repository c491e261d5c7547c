/*
 * Contract for a drawer entry: the activity it opens and its row position.
 */
package com.rentavan.android;

import android.app.Activity;

public interface NavigationDrawerItem {

    Class<? extends Activity> getActivity();

    int getPosition();
}
