// Stand-in for a Google Maps tile source. The stand-in map draws no tiles, so it asks nothing of it.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
