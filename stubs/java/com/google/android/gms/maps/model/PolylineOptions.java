// Stand-in for the Google Maps line description the app hands to GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    boolean visible = true;
    /**
     * Width, colour start 0; Google Maps defaults: 10 pixels, black.
     */
    float width;
    int color;
    float zIndex;

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
