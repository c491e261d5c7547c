/*
 * Describes the cycling-route overlay from Waymarked Trails: square 256-pixel tiles, zoom 1 to 18,
 * and no attribution text.
 */
package com.rentavan.android.map.provider;

/**
 * WaymarkedTrails-Overlay for cycling
 * 
 * 
 */
@SuppressWarnings("unused")
public class WaymarkedCyclesTileProvider extends RentaVanTileProvider {

	private final static int TILE_SIZE = 256;
	private final static int MAX_ZOOM = 18;
	private final static int MIN_ZOOM = 1;

	/**
	 * Differs from the hiking overlay only in the path segment; both take three integer tile
	 * values.
	 */
	private final static String PROVIDER_URL = "https://tile.waymarkedtrails.org/cycling/%d/%d/%d.png";

	public WaymarkedCyclesTileProvider() {
		// Width and height are both TILE_SIZE, which gives square tiles.
		super(TILE_SIZE, TILE_SIZE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.android.map.provider.RentaVanTileProvider#getMaxZoom()
	 */
	@Override
	public int getMaxZoom() {
		return MAX_ZOOM;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.android.map.provider.RentaVanTileProvider#getMinZoom()
	 */
	@Override
	public int getMinZoom() {
		return MIN_ZOOM;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.android.map.provider.RentaVanTileProvider#getProviderUrl()
	 */
	@Override
	public String getProviderUrl() {
		return PROVIDER_URL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.android.map.provider.RentaVanTileProvider#getCopyright()
	 */
	@Override
	public String getCopyright() {
		return null;
	}

}
