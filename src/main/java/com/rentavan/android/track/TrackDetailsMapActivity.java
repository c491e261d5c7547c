/*
 * Shows a single track on a Google map with a marker, an info window, a route polyline and a
 * favorite toggle. The track comes in one of three ways: parceled in the intent; fetched from the
 * remote service when only an id is given, with onTaskComplete storing the result; or, when a name
 * is given too, drawn as a route only for that id. onTrackLoaded is the common end point once a
 * track object exists. It titles the screen, places the marker and camera, draws the polyline, and
 * reveals the text details and share menu items that onCreateOptionsMenu hid while no track was
 * known. mapInit needs a map to do any setup, and the polyline drawer it creates is used by the
 * color and complete-track handlers.
 */
package com.rentavan.android.track;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rentavan.android.RentaVanErrorDialog;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.map.AbstractMapFragmentActivity;
import com.rentavan.android.map.PolylineDrawer;
import com.rentavan.android.map.TrackInfoWindow;
import com.rentavan.android.map.TrackInfoWindowData;

public final class TrackDetailsMapActivity extends AbstractMapFragmentActivity implements TrackInfoWindowData, AsyncTaskCompleteListener<Track> {

    public static final String EXTRA_TRACK = "track";
    public static final String EXTRA_TRACK_ID = "track_id";
    public static final String EXTRA_TRACK_NAME = "track_name";
    /**
     * Height in dp of the button bar above the map; it is added to the top map padding.
     */
    private static final float BUTTON_BAR_HEIGHT = 50f;

    private static final String TAG = "TrackDetailsMapActivity";


    /**
     * Null until the intent or the server reply delivers it; the favorite, menu and marker code
     * needs it set.
     */
    private Track track;
    /**
     * Created in mapInit only when a map exists; null otherwise.
     */
    private PolylineDrawer polylineDrawer;

    /**
     * Kept so that onTrackLoaded can show these items when the track arrives after the menu was
     * built.
     */
    private MenuItem textDetailsMenuItem;
    private MenuItem shareMenuItem;


    @Override
    public String getHelpKey() {
        return TAG;
    }

    // ┌─────────────────────────────┐
    // │ Activity lifecycle          │
    // └─────────────────────────────┘

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the caller passes only an id, or an id and a name.
        track = getIntent().getParcelableExtra(EXTRA_TRACK);
        Log.d(TAG, "track: " + track);

        final View routeOnlyButton = findViewById(R.id.track_details_route_only_btn);
        // This screen has no use for the route-only button, so it is hidden.
        routeOnlyButton.setVisibility(View.GONE);
    }

    @Override
    public void mapInit() {
        final GoogleMap map = getMap();
        // Without a map nothing is set up, which leaves polylineDrawer null.
        if (map == null) {
            return;
        }

        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();

        final TrackInfoWindow infoWindow = new TrackInfoWindow(this, this);
        map.setInfoWindowAdapter(infoWindow);

        // The dp height is converted to pixels because GoogleMap padding is given in pixels.
        final int heightPx = (int) app.convertDpToPixel(BUTTON_BAR_HEIGHT);
        // set padding to avoid elements of the layout:
        map.setPadding(DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING + heightPx, DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING);

        // we need the current location (for the blue dot indicating the current position):
        final Location currentLocation = app.getLastLocation();
        setCurrentLocation(currentLocation);

        polylineDrawer = new PolylineDrawer(this);

        final String trackId = getIntent().getStringExtra(EXTRA_TRACK_ID);
        final String trackName = getIntent().getStringExtra(EXTRA_TRACK_NAME);
        // Three cases. No id means the track was parceled and is shown directly. An id without a
        // name needs a server lookup. An id with a name draws only the route, with no marker.
        if (TextUtils.isEmpty(trackId)) {
            // Relies on the parceled track being present, since onTrackLoaded reads its name and
            // position.
            onTrackLoaded();
        } else if (trackName == null) {
            // only the id is known, so load the track details from the server:
            app.getRemoteService().getTrackDetails(trackId, this);
        } else {
            setTitle(trackName);
            if (TextUtils.isEmpty(trackId)) {
                _createErrorDialog();
            } else {
                polylineDrawer.drawPolyline(trackId);
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the favorite state each time the screen resumes; this is skipped while no track
        // is known.
        if (track != null) {
            setFavoriteButton();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Menu creation and track loading can finish in either order. The items are therefore
        // hidden here when no track is known, and onTrackLoaded shows them again.
        super.onCreateOptionsMenu(menu);
        textDetailsMenuItem = menu.findItem(R.id.action_text_details);
        shareMenuItem = menu.findItem(R.id.action_share);

        // first the track should get loaded from the server, with an HTTP call:

        if (track == null) {
            // text details does not work
            // link to map (in this view) does not make any sense now either, so:
            textDetailsMenuItem.setVisible(false);
            shareMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {


        switch (item.getItemId()) {
            case R.id.action_text_details:
                if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TRACK_ID))) {
                    // cannot call details activity because this activity does not get a track id,
                    // so we just finish this activity
                    finish();
                } else {
                    // With an id but no track loaded yet, the tap does nothing and is still
                    // reported as handled.
                    if (track != null) {
                        final Intent intent = new Intent(TrackDetailsMapActivity.this, TrackDetailsTextActivity.class);
                        intent.putExtra("fileId", track.getFileId());
                        // Passes true under the track key, in addition to the file id and the
                        // name.
                        intent.putExtra(EXTRA_TRACK, true);
                        intent.putExtra("track_name", track.getTrackName());
                        startActivity(intent);
                    }
                }
                return true;
            case R.id.action_share:
                TrackUtils.shareTrack(track, TrackDetailsMapActivity.this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected int getMenuId() {
        return R.menu.search_result_map_selected_track;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_track_search_result_map;
    }


    // ┌─────────────────────────────┐
    // │ interface TrackInfoWindowData │
    // └─────────────────────────────┘

    @Override
    public Track getTrack(final String fileId) {
        // Ignores fileId because this screen shows one track, so every info window request gets
        // that track, or null before loading.
        return track;
    }

    @Override
    public void onPolylineColorChanged(final int newPolylineColor) {
        // Guards the case where mapInit returned early and never built the drawer.
        if (polylineDrawer == null) {
            return;
        }

        polylineDrawer.changePolylineColor(newPolylineColor);
    }

    // ┌─────────────────────────────┐
    // │ Own private methods         │
    // └─────────────────────────────┘

    private void onTrackLoaded() {
        // Sets the window title and, if there is one, the framework action bar title.
        setTitle(track.getTrackName());

        if (getActionBar() != null) {
            getActionBar().setTitle(track.getTrackName());
        }

        setFavoriteButton();

        // add the track's icon to the map with popup
        setTrackOnMap();

        // The option bar stays hidden until a full track is known.
        findViewById(R.id.single_track_options).setVisibility(View.VISIBLE);

        if (textDetailsMenuItem != null) {
            textDetailsMenuItem.setVisible(true);
        }

        if (shareMenuItem != null) {
            shareMenuItem.setVisible(true);
        }

    }

    private void setFavoriteButton() {
        final ImageButton addToFavouriteButton = (ImageButton) findViewById(R.id.track_details_map_add_to_favorite_icon_btn);
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        // Only signed-in users see the heart; its image shows whether the database service marks
        // this track as a favorite.
        if (app.getApplicationUser().isAuthenticated()) {
            addToFavouriteButton.setVisibility(View.VISIBLE);
            final boolean favo = app.getDatabaseService().isTrackFavorite(track);
            if (favo) {
                addToFavouriteButton.setImageResource(R.drawable.gpsiestheme_ab_item_heart);
            } else {
                addToFavouriteButton.setImageResource(R.drawable.gpsiestheme_ic_profile_heart_unselected_white);
            }
        } else {
            addToFavouriteButton.setVisibility(View.GONE);
        }
    }


    private void setTrackOnMap() {
        // icon on map:
        final Marker marker = addTrackAsMarker();

        // Centers on the new marker at the default zoom, then opens its info window.
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), getDefaultZoom()));

        marker.showInfoWindow();

        polylineDrawer.drawPolyline(track.getFileId());
    }


    private Marker addTrackAsMarker() {
        // The icon comes from the first track type, falling back to BIKING for a track with no
        // types.
        final TrackType trackType = track.getTracktypes().isEmpty() ? TrackType.BIKING : track.getTracktypes().get(0);
        final LatLng trackPosition = new LatLng(track.getPosition().getLatitude(), track.getPosition().getLongitude());
        final Marker marker = getMap().addMarker(new MarkerOptions()
                .position(trackPosition)
                .title(track.getFileId())
                // the title holds the file id of the track
                .icon(BitmapDescriptorFactory.fromResource(trackType.getWebIconResourceId())));
        return marker;
    }

    // ┌─────────────────────────────┐
    // │ event handler               │
    // └─────────────────────────────┘

    public void onClickAddToFavorite(final View v) {
        // Toggles the bookmark. A favorite is removed and its heart cleared; otherwise it is added
        // and the heart filled. The favorite check uses the database service, while changes go
        // through the bookmark service.
        if (track == null) {
            return;
        }
        final ImageButton addToFavouriteLinkBtn = (ImageButton) findViewById(R.id.track_details_map_add_to_favorite_icon_btn);
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        if (app.getDatabaseService().isTrackFavorite(track)) {
            addToFavouriteLinkBtn.setImageResource(R.drawable.gpsiestheme_ic_profile_heart_unselected_white);
            app.getBookmarkService().deleteBookmark(track);
        } else {
            app.getBookmarkService().addBookmark(track);
            addToFavouriteLinkBtn.setImageResource(R.drawable.gpsiestheme_ab_item_heart);
        }
    }


    public void onClickShowCompleteTrack(final View v) {
        // Asks the drawer to fit the whole polyline on the map.
        polylineDrawer.showCompletePolylineOnMap();
    }



// ┌─────────────────────────────┐
// │ interface AsyncTaskCompleteListener │
// └─────────────────────────────┘

    @Override
    public void onTaskComplete(final Track trackResponse) {
        // The fetched track replaces any earlier value and goes through the same display path as a
        // parceled one.
        track = trackResponse;
        onTrackLoaded();
    }

    @Override
    public void onTaskError(final RentaVanErrorResponse<Track> serviceErrResponse) {

        // A failed lookup leaves track null and the menu items hidden, and shows an error dialog.
        _createErrorDialog();
    }

    private void _createErrorDialog() {
        // No dialog is shown while the activity is finishing.
        if (!isFinishing()) {
            RentaVanErrorDialog.showErrorDialog(this, R.string.track_text_error_no_data);
        }
    }
}
