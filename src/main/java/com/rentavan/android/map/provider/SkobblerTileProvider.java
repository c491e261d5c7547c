/*
 * A fixed tile source of 256-pixel square PNG tiles for zoom levels 1 to 18, shown with an
 * OpenStreetMap credit.
 */
package com.rentavan.android.map.provider;

/**
 * Provider for the Skobbler (MapQuest) street map tiles.
 */
public class SkobblerTileProvider extends RentaVanTileProvider {

    /**
     * Passed as both width and height to UrlTileProvider, so the map scales each tile as 256 by
     * 256 pixels.
     */
    private final static int TILE_SIZE = 256;
    private final static int MAX_ZOOM = 18;
    /**
     * Zoom 0, the whole world in one tile, is below this value, so getTileUrl returns null for it.
     */
    private final static int MIN_ZOOM = 1;

    private final static String PROVIDER_URL = "https://skobbler.tiles.example/%d/%d/%d.png";

    public SkobblerTileProvider() {
        super(TILE_SIZE, TILE_SIZE);
    }

    @Override
    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    @Override
    public int getMinZoom() {
        return MIN_ZOOM;
    }

    @Override
    public String getProviderUrl() {
        return PROVIDER_URL;
    }

    @Override
    public String getCopyright() {
        return "© OpenStreetMap-Contributors";
    }
}
