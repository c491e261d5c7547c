/*
 * Shows one page of remote track search results as markers on a Google map, and lets the user
 * select a track, draw its route and page through results. mapInit reads the page, query and
 * has-next flag from the launching intent and requests the page asynchronously; onTaskComplete
 * stores the tracks and showResultOnMap adds one marker per track, in list order, so markers and
 * tracks share indexes. The flag showSelectedTrackOnly switches between list mode and single-route
 * mode; invalidateOptionsMenu makes onCreateOptionsMenu rebuild the menu, title and follow
 * controls for the current mode. The current page and has-next flag are copied into the parent
 * intent, which setResult returns with RESULT_CANCELED.
 */
package com.rentavan.android.track.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.connection.SearchRequestBuilder;
import com.rentavan.android.domain.SearchTrackResults;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.map.AbstractMapFragmentActivity;
import com.rentavan.android.map.PolylineDrawer;
import com.rentavan.android.map.TrackInfoWindow;
import com.rentavan.android.map.TrackInfoWindowData;
import com.rentavan.android.track.TrackDetailsTextActivity;
import com.rentavan.android.track.TrackUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the search callback, marker and map click listener, and the info window's data source,
 * which looks tracks up by file id through getTrack.
 */
public class TrackSearchResultMapActivity extends AbstractMapFragmentActivity implements AsyncTaskCompleteListener<SearchTrackResults>, GoogleMap.OnMarkerClickListener, TrackInfoWindowData, GoogleMap.OnMapClickListener {

    public static final String EXTRA_SEARCH_PAGE = "extra_search_page";
    public static final String EXTRA_SEARCH_URL = "extra_search_url";
    public static final String EXTRA_SEARCH_RESULT_COUNT = "extra_search_result_count";
    public static final String EXTRA_HAS_NEXT_PAGE = "extra_has_next_page";

    private static final String TAG = TrackSearchResultMapActivity.class.getSimpleName();

    /**
     * Sentinel for the result count: MANY_RESULTS shows an open-ended header, and NO_RESULT (also
     * the default when the extra is absent) makes setHeaderText show nothing.
     */
    private static final int MANY_RESULTS = -1;
    private static final int NO_RESULT = -2;

    /**
     * Used only to compute the first and last result numbers shown in the subtitle.
     */
    private static final int ENTRY_PER_PAGE = 15;
    private static final int MARKER_PADDING = 50; // in pixels
    /**
     * Converted to pixels in onMarkerClick and added to the top map padding so the single-track
     * options bar does not cover the map.
     */
    private static final int BUTTON_BAR_HEIGHT = 50; // in dp

    private final SearchRequestBuilder requestBuilder = new SearchRequestBuilder();
    private RentaVanRemoteService remoteService;
    private List<Track> tracks;
    private View progressDialog;
    private PolylineDrawer polylineDrawer;
    /**
     * Kept parallel to tracks by index; clickSelectedTrackMarker finds a track's marker through
     * the track's position in the list.
     */
    private final List<Marker> markers = new ArrayList<Marker>();
    private boolean showSelectedTrackOnly = false;
    private boolean showCompleteTrack = false;
    private View singleTrackOptions;
    private Track selectedTrack;
    private View mapFollowBtn;
    /**
     * Result intent handed to setResult; it carries the current page and has-next flag back to the
     * caller.
     */
    private final Intent parent = new Intent();

    private int results = NO_RESULT;
    private MenuItem next;
    private MenuItem prev;
    private boolean hasNextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_track_search_result_map;
    }

    @Override
    public String getHelpKey() {
        return TrackSearchResultMapActivity.TAG;
    }

    @Override
    public void mapInit() {
        GoogleMap map = getMap();
        if (map == null) {
            return;
        }
        final GPSiesdroidApplication application = GPSiesdroidApplication.ref();
        polylineDrawer = new PolylineDrawer(this);
        map.setInfoWindowAdapter(new TrackInfoWindow(this, this));
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);

        // List mode starts with the follow button hidden and the map touch listener off;
        // single-route mode turns both on in onCreateOptionsMenu.
        setCurrentLocation(application.getLastLocation());
        mapFollowBtn = findViewById(R.id.map_follow_btn);
        mapFollowBtn.setVisibility(View.GONE);
        enableMapTouchListener(false);

        remoteService = application.getRemoteService();

        singleTrackOptions = findViewById(R.id.single_track_options);
        progressDialog = findViewById(R.id.progress_dialog);
        progressDialog.setVisibility(View.VISIBLE);

        // add search urls
        requestBuilder.setSearchString(getIntent().getStringExtra(EXTRA_SEARCH_URL));

        // add search page
        final int searchPage = getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1);
        // The page is stored in the result intent at once, so a caller gets it even if the user
        // leaves before the response arrives.
        parent.putExtra(EXTRA_SEARCH_PAGE, searchPage);
        hasNextPage = getIntent().getBooleanExtra(EXTRA_HAS_NEXT_PAGE, false);
        requestBuilder.setResultPage(searchPage);

        // Asynchronous call; the result comes back through onTaskComplete or onTaskError with this
        // activity as listener.
        remoteService.getSearchTracks(requestBuilder.build(), this);
        setResult(RESULT_CANCELED, parent);
        map.setLocationSource(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // tracks stays null until the first response, so nothing is redrawn on the first resume.
        if (tracks != null) {
            if (showSelectedTrackOnly) {
                setFavoriteButton();
                // onClickShowSelectedTrackOnly toggles, and with the flag still true it would
                // leave single-route mode; resetting it first makes the call re-enter that mode.
                showSelectedTrackOnly = false; // to simulate clicking on "show only route" button
                onClickShowSelectedTrackOnly(null);
            } else {
                clickSelectedTrackMarker();
            }
        }
    }

    @Override
    protected int getMenuId() {
        return showSelectedTrackOnly ? R.menu.search_result_map_selected_track : R.menu.search_result_map;
    }

    @Override
    public void onPolylineColorChanged(int colorId) {
        polylineDrawer.changePolylineColor(colorId);
    }

    @Override
    public void onTaskComplete(SearchTrackResults response) {
        // A response that arrives after finish() is dropped, so no views or dialogs are touched on
        // a closing activity.
        if (isFinishing()) {
            return;
        }
        progressDialog.setVisibility(View.INVISIBLE);
        hasNextPage = response.hasNext();
        enableNextButton(hasNextPage);
        parent.putExtra(EXTRA_HAS_NEXT_PAGE, hasNextPage);
        // Replaces the previous page's tracks; showResultOnMap(true) then clears the old markers.
        tracks = response.getResultTracks();
        showResultOnMap(true);
    }

    @Override
    public void onTaskError(RentaVanErrorResponse<SearchTrackResults> errorResponse) {
        Log.i(TAG, "error getting search result. Error Code: " + errorResponse.getHttpErrorCode());
        if (isFinishing()) {
            return;
        }
        progressDialog.setVisibility(View.INVISIBLE);
    }

    private void showResultOnMap(boolean clearMap) {
        GoogleMap map = getMap();
        if (map == null) {
            return;
        }

        final View routeOnlyButton = findViewById(R.id.track_details_route_only_btn);
        routeOnlyButton.setVisibility(View.VISIBLE);

        // A full clear also returns to list mode: menu, options bar, padding and the marker list
        // are reset together.
        if (clearMap) {
            clearMap();
            showSelectedTrackOnly = false;

            invalidateOptionsMenu();
            singleTrackOptions.setVisibility(View.GONE);
            map.setPadding(DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING);
            markers.clear();
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // An empty page shows an error dialog whose OK button finishes the activity.
        if (tracks.size() > 0) {
            for (Track track : tracks) {
                Marker marker = addTrackAsMarker(track);
                markers.add(marker);
                builder.include(marker.getPosition());
            }
            // The camera is fitted to the bounds of all markers, with MARKER_PADDING pixels kept
            // free at each edge.
            getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), MARKER_PADDING));
        } else {
            new AlertDialog.Builder(this) //
              .setTitle(R.string.error_title) //
              .setMessage(R.string.errorLoadingTrack) //
              .setNeutralButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      TrackSearchResultMapActivity.this.finish();
                  }
              }) //
              .create().show();
        }
    }

    /**
     * The marker title is the track's file id; onMarkerClick and the info window use it to map a
     * marker back to its track. The icon comes from the first track type, so every track needs at
     * least one type.
     */
    private Marker addTrackAsMarker(Track track) {
        LatLng pos = new LatLng(track.getPosition().getLatitude(), track.getPosition().getLongitude());
        return getMap().addMarker(new MarkerOptions().//
          position(pos).//
          title(track.getFileId()).//
          icon(BitmapDescriptorFactory.fromResource(track.getTracktypes().get(0).getWebIconResourceId())));
    }

    public void onClickAddToFavorite(View v) {
        final ImageButton addToFavoriteView = (ImageButton) findViewById(R.id.track_details_map_add_to_favorite_icon_btn);
        GPSiesdroidApplication application = GPSiesdroidApplication.ref();
        // The stored favorite state decides the direction of the toggle: a favorite is
        // unbookmarked and gets the empty heart, otherwise it is bookmarked and gets the filled
        // heart.
        if (application.getDatabaseService().isTrackFavorite(selectedTrack)) {
            addToFavoriteView.setImageResource(R.drawable.gpsiestheme_ic_profile_heart_unselected_white);
            application.getBookmarkService().deleteBookmark(selectedTrack);
        } else {
            application.getBookmarkService().addBookmark(selectedTrack);
            addToFavoriteView.setImageResource(R.drawable.gpsiestheme_ab_item_heart);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Single-route mode replaces the whole menu with the selected-track menu and titles
            // the screen with the track name; list mode binds the paging items and fills the
            // result-range subtitle.
            if (showSelectedTrackOnly) {
                menu.clear();
                getMenuInflater().inflate(getMenuId(), menu);
                getSupportActionBar().setSubtitle(null);
                setTitle(selectedTrack.getTrackName());
                mapFollowBtn.setVisibility(View.VISIBLE);
                enableMapTouchListener(true);
            } else {
                getMenuInflater().inflate(getMenuId(), menu);
                setTitle(getString(R.string.activity_label_search_result));
                next = menu.findItem(R.id.action_paging_next);
                prev = menu.findItem(R.id.action_paging_prev);

                final int searchPage = getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1);
                // Previous is enabled on any page other than 1.
                enablePrevButton(searchPage != 1);

                // The result count comes from the launching intent and is not updated by later
                // responses.
                results = getIntent().getIntExtra(EXTRA_SEARCH_RESULT_COUNT, NO_RESULT);
                enableNextButton(hasNextPage);

                setHeaderText(searchPage);

                mapFollowBtn.setVisibility(View.GONE);
                enableMapTouchListener(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onPressBack();
                return true;
            case R.id.action_paging_next:
                onClickNext();
                return true;
            case R.id.action_paging_prev:
                onClickPrev();
                return true;
            case R.id.action_share:
                TrackUtils.shareTrack(selectedTrack, this);
                return true;
            case R.id.action_text_details: {
                Intent intent = new Intent(this, TrackDetailsTextActivity.class);
                intent.putExtra("track", true);
                intent.putExtra("fileId", selectedTrack.getFileId());
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is routed through onPressBack so that it first leaves single-route mode or the
            // progress overlay before closing.
            case KeyEvent.KEYCODE_BACK:
                onPressBack();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void onPressBack() {
        // Back works in steps: single-route mode returns to the full list with the same track
        // reselected; otherwise a visible progress overlay is hidden; only then does the activity
        // finish.
        if (showSelectedTrackOnly) {
            enableFollowingMode(false);
            mapFollowBtn.setVisibility(View.GONE);
            enableMapTouchListener(false);
            clickSelectedTrackMarker();
        } else if (progressDialog.getVisibility() == View.VISIBLE) {
            progressDialog.setVisibility(View.INVISIBLE);
        } else {
            setResult(RESULT_CANCELED, parent);
            finish();
        }
    }

    private void clickSelectedTrackMarker() {
        // Redrawing with a clear also sets showSelectedTrackOnly to false and rebuilds the menu,
        // which is how single-route mode is left.
        showResultOnMap(true);
        if (selectedTrack != null) {
            int cnt = 0;
            for (Track track : tracks) {
                // Matching by file id instead of by reference keeps this working after tracks has
                // been replaced by a new response.
                if (track.getFileId().equals(selectedTrack.getFileId())) {
                    markers.get(cnt).showInfoWindow();
                    onMarkerClick(markers.get(cnt));
                }
                cnt++;
            }
        }
    }

    private void setHeaderText(int searchPage) {
        if (results == NO_RESULT) {
            return;
        }
        // Worked example with page 3: start is 2 * 15 + 1 = 31 and endResult is 46; with 40
        // results upto stays 40, while with 100 results or MANY_RESULTS it becomes 45. A page of 0
        // is treated like page 1 and starts at 1.
        int startResult = (searchPage > 0 ? searchPage - 1 : searchPage) * ENTRY_PER_PAGE + 1;
        int upto = results;
        int endResult = startResult + ENTRY_PER_PAGE;
        upto = upto >= endResult || upto == MANY_RESULTS ? endResult - 1 : upto;
        if (results == MANY_RESULTS) {
            getSupportActionBar().setSubtitle(getString(R.string.fragment_search_search_result_header_many, startResult, upto));
        } else {
            getSupportActionBar().setSubtitle(getString(R.string.fragment_search_search_result_header, startResult, upto, results));
        }
    }

    private void enableNextButton(boolean enable) {
        // The first page can arrive before the menu is created; onCreateOptionsMenu sets it then.
        if (next != null) {
            next.setEnabled(enable);
        }
    }

    private void enablePrevButton(boolean enable) {
        prev.setEnabled(enable);
    }

    public void onClickNext() {
        if (!hasNextPage) {
            return; // no next page
        }
        // The page is kept in the activity's own intent, so onCreateOptionsMenu and the next click
        // read the updated value.
        int searchPage = getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1) + 1;
        Log.d(TAG, "page forward to " + searchPage);
        enablePrevButton(true);
        setHeaderText(searchPage);
        getIntent().putExtra(EXTRA_SEARCH_PAGE, searchPage);
        parent.putExtra(EXTRA_SEARCH_PAGE, searchPage);
        progressDialog.setVisibility(View.VISIBLE);
        requestBuilder.setResultPage(searchPage);
        remoteService.getSearchTracks(requestBuilder.build(), this);
    }

    public void onClickPrev() {
        int searchPage = getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1) - 1;
        Log.d(TAG, "page back to " + searchPage);
        // Clamps at page 1 and disables Previous there; for example, going back from page 2 loads
        // page 1 with Previous turned off.
        if (searchPage <= 1) {
            enablePrevButton(false);
            searchPage = 1;
        }
        setHeaderText(searchPage);
        getIntent().putExtra(EXTRA_SEARCH_PAGE, searchPage);
        parent.putExtra(EXTRA_SEARCH_PAGE, searchPage);
        progressDialog.setVisibility(View.VISIBLE);
        requestBuilder.setResultPage(searchPage);
        remoteService.getSearchTracks(requestBuilder.build(), this);
    }

    @Override
    public Track getTrack(String fileId) {
        // Linear search by file id; returns null when no track in the current page matches.
        for (Track track : tracks) {
            if (track.getFileId().equals(fileId)) {
                return track;
            }
        }
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default marker handling, which centers on the
        // marker and opens its info window.
        selectedTrack = getTrack(marker.getTitle());
        polylineDrawer.drawPolyline(selectedTrack.getFileId());
        singleTrackOptions.setVisibility(View.VISIBLE);
        GoogleMap map = getMap();
        // Top padding is the options bar height in pixels plus the default padding, so the camera
        // avoids the bar.
        map.setPadding(DEFAULT_MAP_PADDING, (int) GPSiesdroidApplication.ref().convertDpToPixel(BUTTON_BAR_HEIGHT) + DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING);
        setFavoriteButton();
        return false;
    }

    private void setFavoriteButton() {
        final ImageButton addToFavoriteView = (ImageButton) findViewById(R.id.track_details_map_add_to_favorite_icon_btn);
        GPSiesdroidApplication application = GPSiesdroidApplication.ref();
        // The favorite button is shown only to an authenticated user; its icon is set only once a
        // track is selected.
        if (application.getApplicationUser().isAuthenticated()) {
            addToFavoriteView.setVisibility(View.VISIBLE);
            if (selectedTrack != null) {
                if (application.getDatabaseService().isTrackFavorite(selectedTrack)) {
                    addToFavoriteView.setImageResource(R.drawable.gpsiestheme_ab_item_heart);
                } else {
                    addToFavoriteView.setImageResource(R.drawable.gpsiestheme_ic_profile_heart_unselected_white);
                }
            }
        } else {
            addToFavoriteView.setVisibility(View.GONE);
        }
    }

    private void showCompleteTrack() {
        polylineDrawer.showCompletePolylineOnMap();
    }

    public void onClickShowCompleteTrack(View v) {
        // In single-route mode the flag stays false, so each click zooms to the whole route again
        // instead of toggling.
        if (!showCompleteTrack) {
            showCompleteTrack();
            if (!showSelectedTrackOnly) {
                showCompleteTrack = true;
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.gpsiestheme_ic_routepopup_zoomout));
            }
        } else {
            // Zooming out removes the markers and draws them again.
            showCompleteTrack = false;
            ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.gpsiestheme_ic_routepopup_zoomin));
            // Markers are removed and re-added without clearing the map, so the drawn polyline
            // stays visible.
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            showResultOnMap(false);
        }
    }

    public void onClickShowSelectedTrackOnly(View v) {
        if (showSelectedTrackOnly) {
            onPressBack();
        } else {
            // Entering single-route mode records the track in the history and resets the zoom
            // toggle and its icon.
            GPSiesdroidApplication.ref().getDatabaseService().addToHistory(selectedTrack);
            showCompleteTrack = false;
            ((ImageButton) findViewById(R.id.track_details_zoom_icon_btn)).setImageDrawable(getResources().getDrawable(
              R.drawable.gpsiestheme_ic_routepopup_zoomin));
            final View routeOnlyButton = findViewById(R.id.track_details_route_only_btn);
            routeOnlyButton.setVisibility(View.GONE);

            showSelectedTrackOnly = true;
            // The old markers are removed from the map but stay in the list; the single marker
            // added below is not stored, and showResultOnMap(true) later clears the list.
            for (Marker marker : markers) {
                marker.remove();
            }
            // Rebuilds the menu so onCreateOptionsMenu switches to the single-route layout and
            // turns on the follow controls.
            invalidateOptionsMenu();
            addTrackAsMarker(selectedTrack);
            showCompleteTrack();
        }
    }

    @Override
    public void onMapClick(LatLng point) {
        // A tap on empty map in list mode hides the options bar and shrinks the top padding to 10
        // pixels; in single-route mode taps change nothing.
        if (!showSelectedTrackOnly) {
            singleTrackOptions.setVisibility(View.INVISIBLE);
            GoogleMap map = getMap();
            map.setPadding(DEFAULT_MAP_PADDING, 10, DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING);
        }
    }
}
