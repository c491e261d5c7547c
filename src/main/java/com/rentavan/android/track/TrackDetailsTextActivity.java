/*
 * Shows one track's details. onCreate reads the file id from the intent, and _getTrackDetails
 * first tries a Track parcel cached on disk under that id. If there is none, it asks the remote
 * service and shows a progress view until onTaskComplete or onTaskError is called back. Either
 * path sets detailsTrack, adds the track to history and fills the layout through addDetailsToView,
 * setDistanceToTrack and setTrackStartAddress; a fetched track is also written to the cache. Most
 * click and menu handlers act on detailsTrack, and several return early while it is still null, so
 * they only work once a track has loaded.
 */
package com.rentavan.android.track;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.SearchRequestBuilder;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackDetailBaseI;
import com.rentavan.android.domain.TrackFileFormat;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.image.ImageDownloadTask;
import com.rentavan.android.imprint.ImprintActivity;
import com.rentavan.android.preference.PrefActivity;
import com.rentavan.android.track.search.TrackSearchResultListActivity;
import com.rentavan.android.widget.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also receives the remote fetch result as its own AsyncTaskCompleteListener, so the callbacks
 * arrive on this activity and must check isFinishing before touching views.
 */
public final class TrackDetailsTextActivity extends AppCompatActivity implements AsyncTaskCompleteListener<Track> {

    private static final String TAG = TrackDetailsTextActivity.class.getSimpleName();
    private static final String LTAG = "TrackDetailsText";
    private static final String DEFAULT_AVATAR_URL = "https://www.rentavan.com/images/avatar_large.png";
    /**
     * Number of track type rows the layout provides; initializeTrackTypeView collects exactly this
     * many text, icon and divider views, and extra types are not shown.
     */
    private static final int STATIC_VIEW_ELEMENTS = 10;
    private static final String RENTAVAN_DOWNLOAD_URI = "https://m.rentavan.com/download.do?";
    private static final String RENTAVAN_URL_CHARTS = "https://m.rentavan.com/charts/";
    private static final String URL_TAG_MAP = "/map/";
    private static final String MAP_PNG_FILE = "_map.png";
    private static final String FILE_ID_LBL = "fileId=";
    /**
     * End index (exclusive) of the two-character prefix of the file id that names the height chart
     * directory.
     */
    private static final int TRACK_FILE_ID_TWO_LETTERS_INDEX = 2;
    private static final int TRACK_FILE_ID_BEGIN_INDEX = 0;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1001;
    public static final String EXTRA_BACKGROUND_IMG_ID = "backgroundImg";
    public static final String EXTRA_TRACK_NAME = "track_name";
    public static final String EXTRA_FILE_ID = "fileId";
    /**
     * The same key carries a boolean in onCreate (whether the screen was opened from the map view)
     * and a Track when this screen starts the map activity.
     */
    public static final String EXTRA_FROM_OTHER_DETAIL_VIEW = "track";

    private boolean fromMapDetailView = false;
    private Track detailsTrack;
    private List<TextView> textViews;
    private List<ImageView> iconViews;
    private List<View> dividers;
    private View progressDialog;
    /**
     * Resolved once when the activity object is constructed; _cacheFile keeps every cache file
     * inside this directory.
     */
    private final File cacheDir = GPSiesdroidApplication.ref().getCachePath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_details);
        // Must be looked up before _getTrackDetails, which shows this view when it has to wait for
        // the server.
        progressDialog = findViewById(R.id.progress_dialog);
        fromMapDetailView = getIntent().getBooleanExtra(EXTRA_FROM_OTHER_DETAIL_VIEW, false);
        // Runs before the background and toolbar are set up; on a cache hit it fills the views at
        // once, which already exist after setContentView. If it calls finish(), the rest of
        // onCreate still runs.
        _getTrackDetails(getIntent().getStringExtra(EXTRA_FILE_ID));
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.drawer_layout);
        Bundle extras = getIntent().getExtras();
        // A missing extra or a value of 0 both lead to the application's default background
        // resource.
        int id = extras == null ? 0 : extras.getInt(EXTRA_BACKGROUND_IMG_ID);
        if (id == 0) {
            id = GPSiesdroidApplication.ref().getBackgroundResourceId();
        }
        frameLayout.setBackgroundResource(id);
        getLayoutInflater().inflate(R.layout.toolbar, (ViewGroup) findViewById(android.R.id.content));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the heart each time the screen returns to the foreground, because the favorite
        // state may have changed elsewhere; it does nothing until a track is loaded.
        setFavoriteIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.track_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fails fast with a toast and finish() when there is no network or no id. The network check
     * comes first, so even a cached track is not shown offline. Otherwise it uses the cached Track
     * when _trkLoad returns one, or starts an asynchronous fetch whose result arrives in
     * onTaskComplete or onTaskError.
     */
    private void _getTrackDetails(String trackId) {
        GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        if (!app.isNetworkAvailable()) {
            showToast(getString(R.string.check_connection));
            finish();
            return;
        }
        if (trackId == null) {
            showToast(getString(R.string.trackIdInvalid));
            finish();
            return;
        }
        // Sets detailsTrack even when the result is null; a null here only means no usable cache
        // file, so the server is asked.
        detailsTrack = _trkLoad(trackId);
        if (detailsTrack == null) {
            progressDialog.setVisibility(View.VISIBLE);
            app.getRemoteService().getTrackDetails(trackId, this);
        } else {
            app.getDatabaseService().addToHistory(detailsTrack);
            addDetailsToView();
            setDistanceToTrack();
            setTrackStartAddress();
        }
    }

    @Override
    public void onTaskComplete(Track result) {
        // The activity may have been closed while the request ran; updating views or the cache
        // then is skipped.
        if (isFinishing()) {
            return;
        }
        detailsTrack = result;
        Log.d(LTAG, "Received all Trackdetails for Track: " + detailsTrack);
        // A null result only hides the progress view and leaves the screen empty, with no dialog
        // shown.
        if (detailsTrack != null) {
            Log.v(LTAG, "RentaVan-Server-Response for track details was successful!");
            // Caches the fetched track so the next opening of the same file id is served by
            // _trkLoad without a network call.
            _trkStore(detailsTrack);
            GPSiesdroidApplication.ref().getDatabaseService().addToHistory(detailsTrack);
            addDetailsToView();
            setDistanceToTrack();
            setTrackStartAddress();
        }
        progressDialog.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTaskError(RentaVanErrorResponse<Track> response) {
        // Logged before the isFinishing check so the error code is recorded even when the screen
        // is already closing.
        Log.i(LTAG, "Error getting track Details from Server. Error Code: " + response.getHttpErrorCode());
        if (isFinishing()) {
            return;
        }
        progressDialog.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_no_track_details_header)
                .setMessage(R.string.dialog_no_track_details_txt)
                .setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry re-reads the id from the intent and goes through the whole
                        // _getTrackDetails path again, including the cache lookup and the network
                        // check.
                        _getTrackDetails(getIntent().getStringExtra(EXTRA_FILE_ID));
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Read the track Details from the track instance and add it to the GUI
     */
    private void addDetailsToView() {
        // Requires detailsTrack to be non-null; both callers only reach this after that check.
        setFavoriteIcon();
        addUserAvatar();
        addHeightChartImg();
        ((TextView) findViewById(R.id.track_details_name)).setText(detailsTrack.getTrackName());
        ((ImageView) findViewById(R.id.track_details_route_mode)).setImageResource(
                (detailsTrack.getProperty() == 1) ? R.drawable.gpsiestheme_ic_routemode_round
                        : R.drawable.gpsiestheme_ic_routemode_oneway);

        ((TextView) findViewById(R.id.track_details_length)).setText(
                ViewUtils.formatDoubleValue(detailsTrack.getLength(), this));
        ((TextView) findViewById(R.id.track_details_total_climb)).setText(getString(R.string.track_meter,
                Double.valueOf(detailsTrack.getTotalAscent()).intValue()));
        TextView userAndTracks = (TextView) findViewById(R.id.track_details_user_name_track_counts_txt);
        String userName = detailsTrack.getTrackUser().getUserName();
        userAndTracks.setText(getString(R.string.track_user_name_count_tracks_txt,
                (!TextUtils.isEmpty(userName) ? userName : getString(R.string.track_unknownUser)),
                detailsTrack.getTrackUser().getCountTracks()));
        ((TextView) findViewById(R.id.track_details_date)).setText(TrackUtils.convertDate(detailsTrack.getCreatedAt(),
                getString(R.string.dateFormatIntern), getString(R.string.dateFormatDisplayed)));

        TextView altitude = (TextView) findViewById(R.id.track_details_altitude_range_txt);

        // Both heights are truncated before subtracting; for example, max 850.7 and min 120.2
        // become 850 and 120, and the range shown is 730.
        final int maxHeigth = Double.valueOf(detailsTrack.getMaxHeight()).intValue();
        final int minHeight = Double.valueOf(detailsTrack.getMinHeight()).intValue();
        altitude.setText(getString(R.string.track_altitude_txt, (maxHeigth - minHeight), minHeight, maxHeigth));

        ((TextView) findViewById(R.id.track_details_total_climb_txt)).setText(
                getString(R.string.track_meter_short, Double.valueOf(detailsTrack.getTotalAscent()).intValue()));
        ((TextView) findViewById(R.id.track_details_total_descent_txt)).setText(
                getString(R.string.track_meter_short, Double.valueOf(detailsTrack.getTotalDescent()).intValue()));
        ((TextView) findViewById(R.id.track_details_geo_coordinates_txt)).setText(String.valueOf(detailsTrack.getCountTrackpoints()));

        addTerrainPropertiesToView();
        addTrackTypesToView();

        TextView trackDescription = (TextView) findViewById(R.id.track_details_description_txt);
        // The literal text "null" is treated like a missing description, and the whole description
        // block is hidden rather than left empty.
        if (detailsTrack.getDescription() == null || detailsTrack.getDescription().length() <= 0 || "null".equals(detailsTrack.getDescription())) {
            ((RelativeLayout) findViewById(R.id.details_view_middle_description_container)).setVisibility(View.GONE);
        } else {
            trackDescription.setText(detailsTrack.getDescription());
        }
    }

    /**
     * Shows the icon only for an authenticated user; for others this method never changes its
     * visibility, so the layout's default applies.
     */
    private void setFavoriteIcon() {
        if (detailsTrack == null) {
            return;
        }
        GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        // fetch view element
        ImageView favoriteIcon = (ImageView) findViewById(R.id.track_details_add_to_favorite_icon);
        if (app.getApplicationUser().isAuthenticated()) {
            favoriteIcon.setVisibility(View.VISIBLE);
            // check if track is already marked as favorite in DB
            if (app.getDatabaseService().isTrackFavorite(detailsTrack)) {
                favoriteIcon.setImageResource(R.drawable.gpsiestheme_ic_profile_heart);
            } else {
                favoriteIcon.setImageResource(R.drawable.gpsiestheme_ic_profile_heart_unselected);
            }
        }
    }

    /**
     * download user-avatar from rentavan to show it in the details
     */
    private void addUserAvatar() {
        // Nothing is done for a null or empty avatar URL, so the layout's own user icon remains.
        if (detailsTrack.getTrackUser().getAvatarUrl() != null && detailsTrack.getTrackUser().getAvatarUrl().length() > 0) {
            ImageView userImg = (ImageView) findViewById(R.id.track_details_user_icon);
            // The stored avatar URL has no scheme, so one is prepended before comparing and
            // downloading.
            String avatarUrl = "http://" + detailsTrack.getTrackUser().getAvatarUrl();
            if (avatarUrl.equals(DEFAULT_AVATAR_URL)) {
                Log.d(LTAG, "use default user icon");
            } else {
                Log.d(LTAG, "download user avatar from: " + avatarUrl);
                // Sets a placeholder first, so the default picture is shown until the serial
                // download task replaces it.
                userImg.setImageResource(R.drawable.gpsiestheme_ic_userpic);
                new ImageDownloadTask(GPSiesdroidApplication.ref().getImageCache()
                ).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, userImg, avatarUrl);
            }
        }
    }

    /**
     * download the map height file for the current track to show it as background image
     */
    private void addHeightChartImg() {
        ImageView heightChartMapImg = (ImageView) findViewById(R.id.height_chart_map_img);
        // The bundled placeholder chart stays visible when the file id is too short or until the
        // downloaded image arrives.
        heightChartMapImg.setImageResource(R.drawable.rentavan_heightchart_map_500x200);
        // the chart directory is named after the first two characters of the file id
        String fileId = detailsTrack.getFileId();
        // File ids shorter than two characters cannot yield a directory name, so no download is
        // attempted.
        if (fileId.length() < TRACK_FILE_ID_TWO_LETTERS_INDEX) {
            return;
        }
        // For a file id such as "ab123", dir is "ab" and the URL becomes the charts base + "ab" +
        // "/map/" + "ab123" + "_map.png".
        String dir = fileId.substring(TRACK_FILE_ID_BEGIN_INDEX, TRACK_FILE_ID_TWO_LETTERS_INDEX);
        String imgFileUrl = RENTAVAN_URL_CHARTS + dir
                + URL_TAG_MAP + fileId + MAP_PNG_FILE;
        Log.d(LTAG, "download height chart image from: " + imgFileUrl);
        new ImageDownloadTask(GPSiesdroidApplication.ref().getImageCache())
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, heightChartMapImg, imgFileUrl);
    }

    /**
     * Shows on the added item a TrackType
     */
    private void addTrackTypesToView() {
        List<TrackType> trackTypes = detailsTrack.getTracktypes();
        // A null or empty list leaves every track type row in its layout state; the view lists are
        // not even built.
        if (trackTypes == null || trackTypes.isEmpty()) {
            return;
        }

        // Rebuilds the three parallel lists on each call, so index i in each list refers to row i
        // + 1 of the layout.
        initializeTrackTypeView();

        for (int i = 0; i < trackTypes.size(); i++) {
            // show at most STATIC_VIEW_ELEMENTS track types
            if (i < STATIC_VIEW_ELEMENTS) {
                ((LinearLayout) iconViews.get(i).getParent()).setVisibility(View.VISIBLE);
                textViews.get(i).setText(getString(trackTypes.get(i).getStringResource()));
                iconViews.get(i).setImageResource(trackTypes.get(i).getResourceId());
                dividers.get(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the names of roads, characters, classifications, roadbeds and attributes, in that
     * order, into one comma-separated line.
     */
    private void addTerrainPropertiesToView() {
        TextView trackRoads = (TextView) findViewById(R.id.track_details_track_roads_txt);
        StringBuilder result = new StringBuilder(1000);
        _addDetails(result, detailsTrack.getTrackRoads());
        _addDetails(result, detailsTrack.getTrackCharacters());
        _addDetails(result, detailsTrack.getTrackClassifications());
        _addDetails(result, detailsTrack.getTrackRoadbeds());
        _addDetails(result, detailsTrack.getTrackAttributes());
        // Every item ends with ", ", so the last two characters are cut. For example, "Asphalt,
        // Hilly, " becomes "Asphalt, Hilly". An empty result hides the container and its divider
        // instead.
        if (result.length() > 2) {
            result.setLength(result.length() - 2);
        } else if (result.length() == 0) {
            ((RelativeLayout) findViewById(R.id.details_view_bottom_track_roads_container)).setVisibility(View.GONE);
            findViewById(R.id.track_details_characteristic_container_divider).setVisibility(View.GONE);
        }
        trackRoads.setText(result.toString());
    }

    /**
     * Appends each element's localized name followed by a comma and a space; the caller removes
     * the trailing separator.
     */
    private void _addDetails(StringBuilder to,
                             final List<? extends TrackDetailBaseI> list) {
        if (list.isEmpty()) {
            return;
        }
        for (TrackDetailBaseI el : list) {
            to.append(getString(el.getStringResource()));
            to.append(",");
            to.append(" ");
        }
    }

    /**
     * shows a toast
     */
    private void showToast(String text) {
        // Uses the base context and a long duration; it is also called just before finish(), and
        // the toast still shows.
        Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the distance to the TextView to, user's location and the track
     */
    private void setDistanceToTrack() {
        ((TextView) findViewById(R.id.track_details_dis_from_your_pos_txt)).setText(
                ViewUtils.formatDoubleValueKm(GPSiesdroidApplication.ref().getDistanceTo(detailsTrack.getPosition().getLatitude(),
                        detailsTrack.getPosition().getLongitude()), this));
    }

    /**
     * Add/remove track to/from bookmarks list
     */
    public void onClickFavoriteIcon(final View view) {
        // Decides from the local database, not from the icon, whether to remove or add; the
        // bookmark service does the actual change.
        GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        ImageView favoriteIcon = (ImageView) findViewById(R.id.track_details_add_to_favorite_icon);
        // check if track is already marked as favorite in DB
        if (app.getDatabaseService().isTrackFavorite(detailsTrack)) {
            favoriteIcon.setImageResource(R.drawable.gpsiestheme_ic_profile_heart_unselected);
            app.getBookmarkService().deleteBookmark(detailsTrack);
        } else {
            app.getBookmarkService().addBookmark(detailsTrack);
            favoriteIcon.setImageResource(R.drawable.gpsiestheme_ic_profile_heart);
        }
    }

    public void onClickUser(final View view) {
        // Opens a search only when the user has more than one track, since otherwise the list
        // would contain just this track.
        if (detailsTrack != null && detailsTrack.getTrackUser().getCountTracks() > 1) {
            SearchRequestBuilder searchBuilder = new SearchRequestBuilder();
            searchBuilder.setSearchUsername(detailsTrack.getTrackUser().getUserName());

            //Set authenticated user if logged in
            GPSiesdroidApplication app = GPSiesdroidApplication.ref();
            if (app.getApplicationUser().isAuthenticated()) {
                // Adds the logged-in user's hash to the search when there is one; anonymous
                // searches use only the user name.
                searchBuilder.setUserHash(app.getApplicationUser().getAuthenticatedHash());
            }

            final Intent intent = new Intent(this, TrackSearchResultListActivity.class);
            // The built search URL and a "tracks from" label are handed over as plain string
            // extras.
            intent.putExtra("extra_search_url", searchBuilder.build());
            intent.putExtra("extra_search_filter", getString(R.string.tracks_from, detailsTrack.getTrackUser().getUserName()));
            startActivity(intent);
        }
    }

    /**
     * Initialize trackTypeSymbols, names and icons
     */
    private void initializeTrackTypeView() {
        // Fresh lists on every call; the order of the additions below fixes which layout row each
        // index maps to.
        textViews = new ArrayList<>();
        iconViews = new ArrayList<>();
        dividers = new ArrayList<>();

        TextView text = (TextView) findViewById(R.id.track_details_track_types_txt);
        textViews.add(text);
        ImageView icon = (ImageView) findViewById(R.id.track_details_track_types_icon);
        iconViews.add(icon);
        View divider = findViewById(R.id.track_details_track_types_bundle_item_1_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_2);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_2);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_2_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_3);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_3);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_3_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_4);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_4);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_4_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_5);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_5);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_5_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_6);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_6);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_6_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_7);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_7);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_7_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_8);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_8);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_8_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_9);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_9);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_9_divider);
        dividers.add(divider);

        text = (TextView) findViewById(R.id.track_details_track_types_txt_10);
        textViews.add(text);
        icon = (ImageView) findViewById(R.id.track_details_track_types_icon_10);
        iconViews.add(icon);
        divider = findViewById(R.id.track_details_track_types_bundle_item_10_divider);
        dividers.add(divider);
    }

    /**
     * Click handler for the KML download button; it does nothing while the track is not loaded.
     */
    public void downloadKml(final View view) {
        _downloadFile(detailsTrack, TrackFileFormat.KML);
    }

    public void downloadGpx(final View view) {
        _downloadFile(detailsTrack, TrackFileFormat.GPX);
    }

    private void _downloadFile(final Track track, final TrackFileFormat format) {
        if (track == null) {
            return;
        }
        if (!_checkWritePerm()) {
            return;
        }
        // Creates the public Downloads directory if it is missing, because the request below
        // targets it.
        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadPath.exists()) {
            downloadPath.mkdirs();
        }
        DownloadManager manager = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
        // The download URL is the base + "fileId=" + the track's id + the format's own parameter
        // suffix.
        String downloadUrl = RENTAVAN_DOWNLOAD_URI + FILE_ID_LBL + track.getFileId();
        downloadUrl += format.getDownloadParameter();
        // The saved file name is the track name plus the format extension; for example, a track
        // named Coast saved as GPX gets Coast followed by the GPX extension.
        String fileName = track.getTrackName() + format.getFileExtension();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle(fileName);
        request.setDescription(track.getTrackName());
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // Makes the system show progress and a notification when the download is complete.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long dmReq = manager.enqueue(request);
        Log.v(LTAG, String.format("Download request queued: %s, id=%d", downloadUrl, dmReq));
        ((GPSiesdroidApplication) getApplication()).addDownloadReference(dmReq);
        Toast.makeText(TrackDetailsTextActivity.this, R.string.track_download,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true at once when the permission is already granted. Otherwise it asks for the
     * permission and returns the grant state checked right after the request; the user's answer
     * itself arrives in onRequestPermissionsResult.
     */
    private boolean _checkWritePerm() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only reports the user's choice with a toast; no download is started here, so the button
        // must be tapped again after granting.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.track_external_perm_granted, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.track_external_perm_denied, Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    /**
     * opens the track's map page on the RentaVan website
     */
    public void goToRentavanUrl(View v) {
        // Nothing is opened until a track has loaded, since the URL needs its file id.
        if (detailsTrack == null) {
            return;
        }

        // Builds the map page address from the fixed page URL and "fileId=" followed by the id,
        // then opens it in whatever app handles ACTION_VIEW.
        String url = "https://m.rentavan.com/map.do?" + FILE_ID_LBL + detailsTrack.getFileId();

        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(Uri.parse(url));
        startActivity(mapIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_map:
                // When this screen was opened from the map view, finishing returns to that map
                // instead of stacking a second one.
                if (fromMapDetailView) {
                    finish();
                } else {
                    if (detailsTrack != null) {
                        Intent i = new Intent(this, TrackDetailsMapActivity.class);
                        // Passes the loaded Track itself, so the map screen does not need to fetch
                        // it again; nothing happens while it is null.
                        i.putExtra(EXTRA_FROM_OTHER_DETAIL_VIEW, detailsTrack);
                        startActivity(i);
                    }
                }
                return true;
            case R.id.action_share:
                // Hands detailsTrack to TrackUtils even when it has not loaded yet.
                TrackUtils.shareTrack(detailsTrack, this);
                return true;
            case R.id.action_preference:
                startActivity(new Intent(this, PrefActivity.class));
                return true;
            case R.id.action_help:
                // The help page is chosen by this class's simple name.
                HelpActivity.showHelp(this, TrackDetailsTextActivity.class.getSimpleName());
                return true;
            case R.id.action_imprint:
                startActivity(new Intent(this, ImprintActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the start address of the track
     */
    void setTrackStartAddress() {
        ((TextView) findViewById(R.id.track_details_own_pos_txt)).setText(detailsTrack.getStartAddress());
    }

    /**
     * Store current track in cache.
     *
     * @param track the track to store
     */
    private void _trkStore(final Track track) {
        // Serializes the track with its own Parcelable code into bytes. The parcel is recycled
        // right after marshall, since only the byte array is used afterward.
        Parcel parcel = Parcel.obtain();
        track.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        try {
            // A file id that would resolve outside the cache directory yields null, and nothing is
            // written.
            File file = _cacheFile(track.getFileId());
            if (file == null) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
        } catch (Throwable t) { // cannot catch Error w/o these
            Log.e(LTAG, "save track", t);
        }
    }

    /**
     * Retrieve current track from cache.
     *
     * @param fid the file identifier of the track to get
     * @return the track (might be null)
     */
    private Track _trkLoad(final String fid) {
        // retrieve from cache
        byte[] ba = null;
        // A null or out-of-directory id returns null, which makes the caller fall back to the
        // server.
        final File file = _cacheFile(fid);
        if (file == null) {
            return null;
        }
        try {
            // A missing or unreadable cache file counts as a cache miss, not as an error.
            if (!file.canRead()) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is sized to the file length, so the file has to be smaller than
                // Integer.MAX_VALUE bytes.
                ba = new byte[(int) file.length()];
                fis.read(ba);
            }
        } catch (Throwable t) { // cannot catch Error w/o these
            Log.e(LTAG, "load track", t);
        }
        // Still null when reading threw, so the failure is handled like a miss.
        if (ba == null) {
            return null;
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(ba, 0, ba.length);
            // Rewinds after unmarshall, because createFromParcel reads from the current position.
            parcel.setDataPosition(0);
            return (Track) Track.CREATOR.createFromParcel(parcel);
        } catch (Throwable t) { // cannot catch Error w/o these
            // A file that cannot be turned back into a Track is deleted, so the next load goes to
            // the server and stores a new copy.
            file.delete();
            Log.e(LTAG, "restore track", t);
            return null;
        } finally {
            // Runs on both success and failure, so the parcel is always returned to the pool.
            parcel.recycle();
        }
    }

    /**
     * Resolve the cache file for a track file id.
     *
     * @param fid the file identifier of the track
     * @return the cache file, or null if it does not lie within the cache directory
     */
    private File _cacheFile(final String fid) {
        // Without an id there is no file name, so callers treat this as a cache miss.
        if (fid == null) {
            return null;
        }
        try {
            final File file = new File(cacheDir, fid);
            // Both paths are canonicalized, so ".." parts and links are resolved before comparing.
            final String base = cacheDir.getCanonicalPath();
            final String path = file.getCanonicalPath();
            // Compares against the base with a trailing separator, so a sibling such as cacheX
            // does not count as inside cache. An id like "../x" resolves outside the directory and
            // yields null.
            if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            // Failure to resolve a path is logged and handled like an invalid id.
            Log.e(LTAG, "resolve cache file", e);
            return null;
        }
    }

}
