/*
 * Base class for the map's tile sources. A subclass supplies a zoom range and a format string, and
 * getTileUrl fills in the tile's coordinates; the map asks for tiles through UrlTileProvider.
 */
package com.rentavan.android.map.provider;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A tile source given by a URL template with zoom, x and y (in that order) as %d. Outside its
 * zoom range it has no tiles.
 */
public abstract class RentaVanTileProvider extends UrlTileProvider {

    public RentaVanTileProvider(int width, int height) {
        super(width, height);
    }

    public abstract int getMaxZoom();

    public abstract int getMinZoom();

    public abstract String getProviderUrl();

    /**
     * The text shown in the map's copyright label; null for none.
     */
    public abstract String getCopyright();

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Returning null tells the map there is no tile here, so zoom levels outside the range
        // load nothing.
        if (zoom < getMinZoom() || zoom > getMaxZoom()) {
            return null;
        }
        try {
            // Locale.US keeps the digits ASCII in every locale. With a template such as
            // ".../%d/%d/%d.png", zoom 5, x 17 and y 10 give ".../5/17/10.png".
            return new URL(String.format(Locale.US, getProviderUrl(), zoom, x, y));
        } catch (MalformedURLException e) {
            // A malformed template gives no tile instead of an exception during map drawing.
            return null;
        }
    }
}
