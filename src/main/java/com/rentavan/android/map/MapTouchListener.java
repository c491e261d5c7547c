package com.rentavan.android.map;

import android.view.MotionEvent;

/** Interface to register for map touch events. Moving the map only */
public interface MapTouchListener {

    /**
     * callback for map touches
     */
    void onMapTouched(MotionEvent ev);
}
