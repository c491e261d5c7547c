/*
 * Base activity for map screens that ties a Google map fragment, a toolbar menu, a GPS location
 * feed and user preferences together, leaving layout, menu hooks and map setup to subclasses.
 * onCreate requests the map asynchronously; when it arrives, _mapPrepare stores it, applies any
 * camera saved across a restart, runs the subclass's mapInit and then applies base tiles and
 * overlays from preferences, which onResume and clearMap reapply. Each GPS fix goes to
 * _locChanged, which recentres the camera while following mode is on and forwards the fix to the
 * map. Dragging the map past a threshold ends following mode, and the follow button restarts it.
 */
package com.rentavan.android.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.rentavan.android.RentaVanErrorDialog;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.imprint.ImprintActivity;
import com.rentavan.android.map.provider.RentaVanDefaultTileProvider;
import com.rentavan.android.map.provider.RentaVanHillsTileProvider;
import com.rentavan.android.map.provider.RentaVanTileProvider;
import com.rentavan.android.map.provider.OpenCycleMapTileProvider;
import com.rentavan.android.map.provider.OpenSeaMapTileProvider;
import com.rentavan.android.map.provider.SkobblerTileProvider;
import com.rentavan.android.map.provider.WaymarkedCyclesTileProvider;
import com.rentavan.android.map.provider.WaymarkedTrailsTileProvider;
import com.rentavan.android.preference.PrefActivity;
import com.rentavan.android.tracking.GPStools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractMapFragmentActivity 
    extends AppCompatActivity
                implements GoogleMap.OnMyLocationButtonClickListener, LocationSource, MapTouchListener {

    private static final String TAG = "AbstractMapFragmentActivity";

    /**
     * Not read anywhere in this class; offered to subclasses as a padding value.
     */
    protected static final int DEFAULT_MAP_PADDING = 5;

    // The default color (blue).
    private static final int DEFAULT_POLYLINE_RED = 0;
    /**
     * Together with red 0 and blue 255 this gives the blue used when the tile provider has no
     * colour of its own.
     */
    private static final int DEFAULT_POLYLINE_GREEN = 51;
    /**
     * Also reused as the red and blue channels of the Skobbler colour in getPolylineColor.
     */
    private static final int DEFAULT_POLYLINE_BLUE = 255;

    /**
     * Also used as the full-intensity channel value in the Skobbler polyline colour.
     */
    private static final int MAX_RGB = 255;

    // About 50%
    private static final int DEFAULT_POLYLINE_ALPHA = (MAX_RGB / 2) - 1;
    /**
     * Draws track lines above tile overlays, which are added with the default z-index.
     */
    private static final int DEFAULT_POLYLINE_Z_INDEX = 10;

    // If user touched and "dragged" more than this distance following-mode is stopped
    private static final int TOUCH_SENS_DP = 24;

    // Default zoom is 6 below max
    private static final float DEFAULT_ZOOM = 6f;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate to rebuild the camera.
     */
    private static final String STATE_ZOOM_LEVEL = "zoomLevel";
    private static final String STATE_POS_LAT = "posLatitude";
    private static final String STATE_POS_LON = "posLongitude";
    /**
     * Preference values beginning with this prefix select a Google base map; every other value
     * selects a custom tile provider.
     */
    private static final String TILE_PROVIDER_GOOGLE = "google";

    /**
     * Changed only through enableFollowingMode, which acts only when the value really changes.
     */
    private boolean _mFlgFollow; // follow own location if available
    /**
     * Camera restored from saved state in onCreate, held until the map exists and cleared once
     * _mapPrepare has applied it.
     */
    private CameraUpdate _mMapPrepCam;

    /**
     * May be absent from the layout, in which case onCreate registers no touch listener.
     */
    private MapTouchWrapper touchWrapper;
    /**
     * The pixel equivalent of TOUCH_SENS_DP, compared in onMapTouched against the drag distance on
     * each axis.
     */
    private int touchSens;
    /**
     * Coordinates of the last ACTION_DOWN, the origin for the drag distance computed on
     * ACTION_MOVE.
     */
    private float touchedXpos;
    private float touchedYpos;

    /**
     * Null until onMapReady fires; most methods below return early while it is null.
     */
    private GoogleMap map;

    /**
     * Overlays chosen in the "pref_map_overlay" preference; null when none are set, rebuilt from
     * scratch on every preference pass.
     */
    private List<TileOverlay> mapOverlays;

    /**
     * The overlay that draws the custom base tiles; null while a Google map type is in use.
     */
    private TileOverlay tileOverlay;

    /**
     * Also decides the polyline colour; null while Google is the base map.
     */
    private RentaVanTileProvider tileProvider;

    public final GoogleMap getMap() {
        return map;
    }

    public final RentaVanTileProvider getTileProvider() {
        return tileProvider;
    }

    /**
     * With a map, the result is its maximum zoom minus 6, so a maximum of 21 gives 15; before the
     * map is ready, the value 6 itself is returned.
     */
    public final float getDefaultZoom() {
        if (map == null) {
            return DEFAULT_ZOOM;
        }

        return map.getMaxZoomLevel() - DEFAULT_ZOOM;
    }

    /**
     * Adds a new, initially empty line to the map on every call, using the colour of the current
     * tile provider; returns null before the map is ready.
     */
    public final Polyline getDefaultPolyLine() {
        if (map == null) {
            return null;
        }

        return map.addPolyline(getDefaultPolyLineOptions());
    }

    public final PolylineOptions getDefaultPolyLineOptions() {
        return new PolylineOptions()
                .visible(true)
                .width(Integer.parseInt(getString(R.string.polyline_width)))
                .color(getPolylineColor())
                .zIndex(DEFAULT_POLYLINE_Z_INDEX);
    }

    /**
     * map.clear removes the tile overlays too, so they are added again from the preferences
     * straight after.
     */
    public void clearMap() {
        if (map == null) {
            return;
        }

        map.clear();
        _initMapOverlay();
    }

    // --------------------------------------
    // Override AppCompatActivity
    // --------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before the toolbar, map fragment and touch wrapper are
        // looked up below.
        setContentView(getContentViewId());
        
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();

        // Keeps the screen on unless the user switched the preference off; an unset preference
        // counts as on.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_keep_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // figure out min. touch sensibility for following mode
        touchSens = (int) app.convertDpToPixel(TOUCH_SENS_DP);

        // request notification when map is ready to be used
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map is not usable yet; _mMapReadyCB receives it later and calls _mapPrepare.
        mapFragment.getMapAsync(_mMapReadyCB);

        // register touch listener for this activity
        touchWrapper = (MapTouchWrapper) findViewById(R.id.map_touch_listener);
        if (null != touchWrapper) enableMapTouchListener(true);

        // restore instance if any
        if (savedInstanceState != null) {
            Log.v(TAG, "++++ restoring from state: " + savedInstanceState);
            // The map does not exist yet, so the saved centre and zoom are kept as a camera update
            // and applied in _mapPrepare.
            _mMapPrepCam = CameraUpdateFactory.newLatLngZoom(new LatLng(savedInstanceState.getDouble(STATE_POS_LAT),
                    savedInstanceState.getDouble(STATE_POS_LON)),
                                                             savedInstanceState.getFloat(STATE_ZOOM_LEVEL));
        } else {
            Log.v(TAG, "++++ no savedInstance: ");
        }
        
        if (!app.isNetworkAvailable()) {
            Toast.makeText(this, R.string.check_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        // Before the map is ready nothing is saved, so onCreate receives a bundle without the
        // camera keys.
        if (map != null) {
            outState.putFloat(STATE_ZOOM_LEVEL, map.getCameraPosition().zoom);
            outState.putDouble(STATE_POS_LAT, map.getCameraPosition().target.latitude);
            outState.putDouble(STATE_POS_LON, map.getCameraPosition().target.longitude);
            Log.d(TAG, "++++ saved instances to state: " + outState);
        }
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies base map and overlays so changes made in the preference screen show on return;
        // does nothing until the map exists, since _mapPrepare covers that case.
        _initMapOverlay();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuId(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    // --------------------------------------
    // Override Activity
    // --------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item ID we are dealing with
        int id = item.getItemId();
        // Help and home return at once; imprint and preferences break out of the switch and also
        // end with true, marking the item as handled.
        switch (id) {
            case R.id.action_help:
                HelpActivity.showHelp(this, getHelpKey());
                return true;
            case R.id.action_imprint:
                startActivity(new Intent(this, ImprintActivity.class));
                break;
            case R.id.action_preference:
                startActivity(new Intent(this, PrefActivity.class));
                break;
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    // --------------------------------------
    // Implement LocationSource
    // --------------------------------------
    /**
     * Location callback of the map. Set in 'activate'
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;

    @Override
    @SuppressLint("MissingPermission") // checked here
    public final void activate(LocationSource.OnLocationChangedListener listener) {
        // The map calls this after _mapPrepare registers the activity with setLocationSource; the
        // listener is kept so each fix can be passed on to the map.
        locationChangedListener = listener;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (GPStools.hasPermFine(this)) {
            // GPS fixes at most about every second (1000 ms) with no minimum distance; without
            // fine-location permission no updates are requested and the map gets no fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, _mLocListener);
        }
    }

    @Override
    public final void deactivate() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(_mLocListener);

        // Following mode is left off, so the next activation starts without camera tracking.
        enableFollowingMode(false);
        locationChangedListener = null;
    }

    // --------------------------------------
    // Overriding GoogleMap.OnMyLocationButtonClickListener
    // --------------------------------------

    protected final void enableFollowingMode(boolean flg) {
        // Without a map or fine-location permission the call is ignored and the flag keeps its old
        // value.
        if (map == null || !GPStools.hasPermFine(this)) {
            return; // not ready yet!
        }
        // set only when status really changed
        if (_mFlgFollow != flg) {
            _mFlgFollow = flg;  // save state

            final LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // When following, the app's follow button hides; otherwise it shows so the user can
            // turn following back on.
            uiEnableFollowButton(flg);
            final UiSettings set = map.getUiSettings();
            set.setMyLocationButtonEnabled(! flg ); // disable GoogleMaps own button
            // jump to current location when user enables following
            if (flg) {
                // Centres on the last location known to the application at once, without waiting
                // for the next GPS fix.
                _locChanged(GPSiesdroidApplication.ref().getLastLocation());
            }
        }
    }

    public final void uiEnableFollowButton(final boolean set) {
        final View followBtn = findViewById(R.id.map_follow_btn);
        // The button is hidden while following mode is on (set true) and visible while it is off.
        followBtn.setVisibility(set ? View.GONE : View.VISIBLE);
    }

    /**
     * Registers or unregisters this activity as listener of the MapTouchWrapper.
     */
    public final void enableMapTouchListener(final boolean set) {
        touchWrapper.setListener(set ? this : null);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map run its own handling of the button; with GPS off, true
        // consumes the click and an alert is shown instead.
        if (GPSiesdroidApplication.ref().isGpsProviderEnabled()) {
            return false;
        } else {
            RentaVanErrorDialog.buildAlertDialogGpsDisabled(this);
            return true;
        }
    }

    public void onClickFollowBtn(final View btn) {
        // Set as the follow button's click target; it only starts following, since the button is
        // hidden while following is on.
        enableFollowingMode(true);
    }

    // --------------------------------------
    // Map callbacks
    // --------------------------------------

    /**
     * just to mimic OnLocationChangedListener
     */
    protected final void setCurrentLocation(final Location loc) {
        // Fixes are dropped until the map has called activate, and after deactivate.
        if (locationChangedListener != null && loc !=null ) {
            locationChangedListener.onLocationChanged(loc);
        }
    }

    @SuppressLint("MissingPermission") // checked here
    private void _mapPrepare(final GoogleMap map) {
        this.map = map;

        // Makes the map pull positions from this activity, which leads it to call activate.
        this.map.setLocationSource(this);

        if (GPStools.hasPermFine(this)) {
            // The blue-dot layer is enabled only with fine-location permission; without it
            // activate is never reached from here.
            this.map.setMyLocationEnabled(true);
        }
        this.map.setOnMyLocationButtonClickListener(this);
        final UiSettings set = map.getUiSettings();
        set.setZoomControlsEnabled(true);
        set.setCompassEnabled(true);
        set.setRotateGesturesEnabled(true);
        set.setMyLocationButtonEnabled(true);
        set.setIndoorLevelPickerEnabled(false);

        // A camera restored from saved state is applied once and then dropped, so later map
        // preparation does not jump back to it.
        if (_mMapPrepCam != null) {
            this.map.moveCamera(_mMapPrepCam);
            _mMapPrepCam = null;
        }
        // The subclass sets up its content before overlays are applied from the preferences.
        mapInit();

        _initMapOverlay();
    }

    protected abstract int getContentViewId();

    protected int getMenuId() {
        return R.menu.global;
    }

    protected abstract void mapInit();


    public abstract String getHelpKey();

    private final OnMapReadyCallback _mMapReadyCB = new OnMapReadyCallback() {

        @Override
        public void onMapReady(GoogleMap map) {
            _mapPrepare(map);
        }
    };
    // ---------------------------------------------
    // Map initialization callbacks for GoogleMap
    // ---------------------------------------------

    /**
     * Init map overlays (Skobbler, MapQuest, etc)
     */
    private void _initMapOverlay() {
        // onResume can run before the map is ready; the overlays are then applied by _mapPrepare
        // instead.
        if ( map == null ) return ; // map must be there !

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        final String mapLayer = pref.getString("pref_map_type", getString(R.string.mapTypeDefault));

        // Read before the provider switch because the colour depends on tileProvider: switching
        // "rentavan" to "cycle" turns argb(126, 0, 51, 255) into argb(126, 0, 0, 0), so the
        // subclass is told to recolour.
        final int oldPolylineColor = getPolylineColor();

        if (mapLayer.startsWith(TILE_PROVIDER_GOOGLE)) {
            setGoogleAsTileProvider(mapLayer);
        } else {
            setCustomTileProvider(mapLayer);
        }

        int newPolylineColor = getPolylineColor();
        if (oldPolylineColor != newPolylineColor) {
            onPolylineColorChanged(newPolylineColor);
        }

        setMapOverlays(pref, mapLayer);
    }

    private void setMapOverlays(SharedPreferences pref, String mapLayer) {
        // A missing preference and an empty set both lead to removal of every overlay.
        final Set<String> preferedOverlays = pref.getStringSet("pref_map_overlay", null);

        if ( preferedOverlays == null || preferedOverlays.size() == 0 ) {
            if (mapOverlays != null) {
                for (TileOverlay o : mapOverlays) {
                    o.remove();
                }

                mapOverlays = null;
            }
            return;
        }

        // Existing overlays are removed before re-adding, so repeated calls never stack duplicate
        // overlays.
        if (mapOverlays == null) {
            mapOverlays = new ArrayList<TileOverlay>();
        } else {
            for (TileOverlay o : mapOverlays) {
                o.remove();
            }
            mapOverlays.clear();
        }

        // Overlays are added in the set's iteration order; any unknown name throws, and overlays
        // added before it stay on the map.
        for(String s: preferedOverlays) {
            switch (s) {
                case "WaymarkedTrails":
                    Log.i(TAG, "set WaymarkedTrails overlay");
                    mapOverlays.add(map.addTileOverlay(new TileOverlayOptions().
                                                           tileProvider(new WaymarkedTrailsTileProvider())));
                    break;
                case "OpenSeaMap":
                    Log.i(TAG, "set OpenSeaMap Overlay");
                    mapOverlays.add(map.addTileOverlay(new TileOverlayOptions().
                                                           tileProvider(new OpenSeaMapTileProvider())));
                    break;
                case "WaymarkedCycles":
                    Log.i(TAG, "set WaymarkedCycles overlay");
                    mapOverlays.add(map.addTileOverlay(new TileOverlayOptions().
                                                           tileProvider(new WaymarkedCyclesTileProvider())));
                    break;
                case "HikeBikeHills":
                    Log.i(TAG, "set HikeBikeHills overlay");
                    mapOverlays.add(map.addTileOverlay(new TileOverlayOptions().
                                                           tileProvider(new RentaVanHillsTileProvider())));
                    break;
                default:
                    throw new IllegalArgumentException(String.format("The overlay %s does not exist",
                                                                     s));
            }
        }
    }

    private void setCustomTileProvider(String mapLayer) {
        Log.i(TAG, "Use " + mapLayer + " as Mapprovider");
        /** set Mapprovider */
        switch (mapLayer) {
            case "skobbler":
            case "mapquest":
                tileProvider = new SkobblerTileProvider();
                break;
            case "rentavan":
                tileProvider = new RentaVanDefaultTileProvider();
                break;
            case "cycle":
                tileProvider = new OpenCycleMapTileProvider();
                break;
            default:
                throw new IllegalArgumentException(String.format("The provider %s does not exist",
                                                                 mapLayer));
        }

        // set tile provider specific stuff
        final TextView cpRight = (TextView) findViewById( R.id.copyright );
        cpRight.setText(tileProvider.getCopyright());
        // Turns off Google's base tiles so only the custom tiles are drawn.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);

        //Re-add the tile overlay
        if (tileOverlay != null) {
            // The previous custom overlay is removed first, so only one set of base tiles is drawn
            // at a time.
            tileOverlay.remove();
        }
        tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
    }

    private void setGoogleAsTileProvider(String mapLayer) {
        Log.i(TAG, "Using Google as Mapprovider, type is : " + mapLayer);
        final TextView cpRight = (TextView) findViewById( R.id.copyright );
        cpRight.setText("");
        // set tile provider specific stuff
        switch(mapLayer) {
            case "google":
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                Log.i(TAG, "setting MAP_TYPE_NORMAL");
                break;
            case "google.terrain":
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                Log.i(TAG, "setting MAP_TYPE_TERRAIN");
                break;
            case "google.satellite":
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                Log.i(TAG, "setting MAP_TYPE_SATELLITE");
                break;
            case "google.hybrid":
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                Log.i(TAG, "setting MAP_TYPE_HYBRID");
                break;
            default:
                throw new IllegalArgumentException(String.format("The GoogleMaps provider %s does not exist",
                                                                 mapLayer));

        }

        // Dropping the provider as well makes getPolylineColor fall back to the default blue for
        // Google maps.
        if ( tileOverlay != null ) {
            tileOverlay.remove();
            tileProvider = null;
            tileOverlay = null;
        }
    }


    /**
     * The alpha is 126 of 255; the Skobbler provider gets argb(126, 255, 0, 255), the OpenCycleMap
     * provider argb(126, 0, 0, 0), and any other provider or none gets argb(126, 0, 51, 255).
     */
    private int getPolylineColor() {
        int color = Color.argb(DEFAULT_POLYLINE_ALPHA,
                               DEFAULT_POLYLINE_RED,
                               DEFAULT_POLYLINE_GREEN,
                               DEFAULT_POLYLINE_BLUE);
        if ( tileProvider instanceof SkobblerTileProvider) {
            color = Color.argb(DEFAULT_POLYLINE_ALPHA,
                               MAX_RGB,
                               DEFAULT_POLYLINE_RED,
                               MAX_RGB);
        } else if ( tileProvider instanceof OpenCycleMapTileProvider) {
            color = Color.argb(DEFAULT_POLYLINE_ALPHA,
                               DEFAULT_POLYLINE_RED,
                               DEFAULT_POLYLINE_RED,
                               DEFAULT_POLYLINE_RED);
        }
        return color;
    }

    /**
     * Called by _initMapOverlay only when a provider change alters the polyline colour, so
     * subclasses can recolour lines already drawn.
     */
    protected abstract void onPolylineColorChanged(final int color);

    // ---------------------------------------------
    // LocationListener callbacks
    // ---------------------------------------------

    private final LocationListener _mLocListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location loc ) {
            // Fixes from the GPS updates requested in activate enter the class here; the status
            // callbacks below are left empty.
            _locChanged(loc);
        }

        @Override
        public void onStatusChanged(final String p, final int s, final Bundle b) {
        }

        @Override
        public void onProviderEnabled(final String p) {
        }

        @Override
        public void onProviderDisabled(final String s) {
        }
    };

    private void _locChanged(final Location loc) { // follow own location
        if (null == map || null == loc) {
            return;
        }

        // newLatLng moves only the centre, so the user's zoom level is kept while following.
        if (_mFlgFollow) {
            map.moveCamera(
                    CameraUpdateFactory
                            .newLatLng(new LatLng(loc
                                                          .getLatitude(),
                                                  loc.getLongitude())));
        }

        // Forwarded in both modes so the map's own position marker stays current.
        setCurrentLocation(loc);
    }

    // ---------------------------------------------
    // MapTouchListener callback
    // ---------------------------------------------
    @Override
    public final void onMapTouched(MotionEvent ev) {
        // The press position is stored as the origin against which the following move events are
        // measured.
        if (ev.getAction()==MotionEvent.ACTION_DOWN) {
            touchedXpos=ev.getX();
            touchedYpos=ev.getY();
        }
        // figure out if follow mode must be stopped
        if (ev.getAction()==MotionEvent.ACTION_MOVE) {
            // Each axis is checked separately: with a threshold of 48 pixels, a drag from (100,
            // 100) to (160, 110) gives diffX 60, which exceeds it and ends following mode.
            if (ev.getHistorySize()>0) {
                float diffX = Math.abs(ev.getX()-touchedXpos);
                float diffY =Math.abs(ev.getY()-touchedYpos);
                if (diffX > touchSens || diffY > touchSens) {
                    enableFollowingMode(false);
                }
            }
        }
    }

}
