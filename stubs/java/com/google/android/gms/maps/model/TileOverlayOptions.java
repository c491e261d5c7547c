// Stand-in for the Google Maps tile layer description the app hands to GoogleMap.addTileOverlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
