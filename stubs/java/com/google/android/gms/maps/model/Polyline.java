// Stand-in for a Google Maps line: keeps its points and colour; removal goes through the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap map;
    private List<LatLng> points = new ArrayList<>();
    private int color;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        // Only the colour is taken; Google Maps' line also keeps width, visibility and z-index.
        this.color = options.color;
    }

    /**
     * @return a copy; changes reach the line only through setPoints
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void remove() {
        map.remove(this);
    }
}
