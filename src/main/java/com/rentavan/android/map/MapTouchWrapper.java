/*
 * A FrameLayout placed around the map so that other code sees every touch on the map, for example
 * to notice when the user drags it, without stopping the map from getting the touch.
 */
package com.rentavan.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view and reports every touch event to the listener before the map handles it.
 * The events are never consumed here.
 */
public class MapTouchWrapper extends FrameLayout {

    private MapTouchListener listener;

    public MapTouchWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * null stops the reports.
     */
    public void setListener(MapTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            // Called before super.dispatchTouchEvent, so the listener sees the event before any
            // child view, and it does not change what the map receives.
            listener.onMapTouched(ev);
        }
        // The children's result is passed on unchanged, so the map's own handling of gestures is
        // kept.
        return super.dispatchTouchEvent(ev);
    }
}
