/*
 * Drives the screen for recording a GPS track: it starts, pauses, resumes and stops recording
 * through TrackingService, switches live tracking on and off, and draws the recorded route as a
 * polyline on the map. The recording flags are read from the "track" shared preferences in
 * onCreate and onResume, and the activity writes elapsed time, the timer base and the paused
 * length and average speed back there. While recording, a loader reads the stored geopositions to
 * rebuild the route. Live updates arrive as local "tracking" broadcasts between onStart and onStop
 * and extend the same point list. A status notification mirrors the current state and is refreshed
 * whenever that state changes.
 */
package com.rentavan.android.tracking;

import android.app.LoaderManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.rentavan.android.RentaVanErrorDialog;
import com.rentavan.android.RentaVanMainDrawerActivity;
import com.rentavan.android.RentaVanNotification;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.imprint.ImprintActivity;
import com.rentavan.android.map.AbstractMapFragmentActivity;
import com.rentavan.android.preference.PrefActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Map screen for track recording that is also its own cursor loader callback for the stored
 * geopositions of the current track.
 */
public final class TrackingActivity extends AbstractMapFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Log tag, also used as the notification channel id on the pre-Android-O notification path.
     */
    public static final String TAG = "TrackingActivity";

    /**
     * Height of the button bar in dp; it is converted to pixels and used as the map's top padding
     * so map controls stay clear of the bar.
     */
    private static final int BUTTON_BAR_HEIGHT_DP = 70;
    private static final int GEOPOSITION_LOADER = 0;
    /**
     * Delay in milliseconds before the live tracking hint appears; the hint is hidden again after
     * twice this value.
     */
    private static final int CROUTON_DELAY = 5000;

    private static final String STATE_SLIDEOUT = "slideOut";
    private static final String STATE_TRACK_LENGTH = "track_length";
    private static final String STATE_AVERAGE_SPEED = "average_speed";
    private static final String STATE_SPEED = "speed";

    /**
     * Set once the system reports critical memory pressure; nothing here resets it, so for the
     * rest of this instance each new point drops the oldest one.
     */
    private boolean lowMemory;

    private View progressDialog;

    /**
     * Mirror of the recording state; it is read from preferences in onCreate and onResume and
     * updated locally by the button handlers.
     */
    private boolean recording;
    private boolean pause;
    private boolean live;

    private Chronometer chronometer;
    /**
     * Recorded time in milliseconds; pauseTimer stores the elapsed time here and startTimer uses
     * it to continue the chronometer from that value.
     */
    private long time;
    private boolean optionalInfoExtended;

    private ImageView sliderIcon;

    /**
     * Route points shown by the polyline; they are rebuilt from the loader or extended by
     * broadcast results, and the whole list is handed to the polyline on each redraw.
     */
    private final ArrayList<LatLng> _mLstPnts = new ArrayList<>(1000);

    /**
     * Static, so the live tracking hint is shown at most once per process, across activity
     * instances.
     */
    private static boolean _sFlgCrouton;
    private Menu menu;
    private MenuItem liveTrackingMenuItem;

    /**
     * With MIN_TRIM_SIZE, this decides how much of the route onTrimMemory drops: a quarter of the
     * points, and only when at least 100 are held.
     */
    private static final int TRIM_FACTOR = 4;
    private static final int MIN_TRIM_SIZE = 100;

    /**
     * intent extra key of the notification handed to the recording service.
     */
    public static final String SRV_PARAM_NOTIFICATION = "SP_NOTIFICATION";

    /**
     * shared preferences holding the tracking state
     */
    private SharedPreferences trackPrefs;


    private TextView averageSpeedTxt;
    private TextView speedTxt;
    private RelativeLayout _mPauseBtnLay;
    private RelativeLayout _mStartBtnLay;
    private RelativeLayout _mStopBtnLay;

    /**
     * True when the display preference differs from its default value; the speed fields then show
     * pace strings instead of km/h values.
     */
    private boolean pace; // pace or speed ?

    private TextView trackedLengthKm;
    private TextView _mPauseBtnTxt;

    /**
     * Rotating layer of the live tracking menu icon; it is null until the options menu has been
     * created, so every use checks for null.
     */
    private Animatable liveTrackingAnimation;

    /**
     * Icons for the pause/resume button, shared by all instances and loaded once in the static
     * initializer.
     */
    private static final Drawable ICN_TRACK_PLAY;
    private static final Drawable ICN_TRACK_PAUSE;

    private Polyline polyline;

    /**
     * Main-thread handler that delays polyline redraws; it is created lazily on the first point
     * that passes the minimum distance.
     */
    private Handler _mUiHandle;
    /**
     * Static, so the Android O start dialog is shown only on the first start in a process; later
     * starts go directly to recording.
     */
    private static boolean _sFlgDlgRecO;

    // the same instance has to be registered and unregistered
    private final TrackRecordReceiver trackRecordReceiver = new TrackRecordReceiver();

    static {
        // Runs when the class is loaded, so GPSiesdroidApplication.ref() must already return the
        // application instance at that point.
        ICN_TRACK_PLAY = GPSiesdroidApplication.ref().getResources().getDrawable(R.drawable.gpsiestheme_ic_btn_track_play);
        ICN_TRACK_PAUSE = GPSiesdroidApplication.ref().getResources().getDrawable(R.drawable.gpsiestheme_ic_btn_track_pause);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        progressDialog = findViewById(R.id.progress_dialog);

        // Private "track" preferences. The recording, pause and live flags are only read from
        // here; this class itself writes only time, timer_base and the paused length and average
        // speed.
        trackPrefs = this.getSharedPreferences("track", Context.MODE_PRIVATE);

        // restore saved values from shared preferences
        recording = trackPrefs.getBoolean("recording", false);
        pause     = trackPrefs.getBoolean("pause-tracking", false);
        live      = trackPrefs.getBoolean("live", false);
        time      = trackPrefs.getLong("time", 0L);

        trackedLengthKm     = (TextView) findViewById(R.id.length_km);
        averageSpeedTxt     = (TextView) findViewById(R.id.track_average_speed);
        speedTxt            = (TextView) findViewById(R.id.track_speed);
        _mPauseBtnTxt      = (TextView) findViewById(R.id.btn_tracking_resume_pause_txt);
        _mPauseBtnLay = (RelativeLayout) findViewById(R.id.btn_tracking_resume_pause);
        _mStartBtnLay  = (RelativeLayout) findViewById(R.id.btn_tracking_start);
        _mStopBtnLay   = (RelativeLayout) findViewById(R.id.btn_tracking_stop);

        // Zero values formatted with the same two- and one-decimal format strings that later
        // results use, so an idle screen looks like a fresh recording.
        final String trackedLengthDefault = getString(R.string.doubleValueTwoFloat, 0f);
        final String speedDefault = getString(R.string.doubleValueOneFloat, 0f);
        trackedLengthKm.setText(trackedLengthDefault);
        averageSpeedTxt.setText(speedDefault);
        speedTxt.setText(speedDefault);

        // restore the values stored when tracking was paused
        if (pause) {
            // While paused no results arrive, so the length and average speed saved by
            // onClickPauseResumeBtn are shown instead of zeros; the average speed uses its own
            // preference key, not STATE_AVERAGE_SPEED.
            trackedLengthKm.setText(trackPrefs.getString(STATE_TRACK_LENGTH, trackedLengthDefault));
            averageSpeedTxt.setText(trackPrefs.getString("track_average_speed", speedDefault));
        }

        sliderIcon = (ImageView) findViewById(R.id.slider_icon);
        chronometer = (Chronometer) findViewById(R.id.chronometer);

        // Values saved in onSaveInstanceState are applied last, so after a configuration change
        // they override both the zeros and the paused values from preferences.
        if (savedInstanceState != null) {
            _showOptionalInfo(savedInstanceState.getBoolean(STATE_SLIDEOUT));
            trackedLengthKm.setText(savedInstanceState.getString(STATE_TRACK_LENGTH));
            speedTxt.setText(savedInstanceState.getString(STATE_SPEED));
            averageSpeedTxt.setText(savedInstanceState.getString(STATE_AVERAGE_SPEED));

        }

    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing main drawer activity and drops the
        // activities above it, rather than stacking a new one; this screen then finishes.
        final Intent intent = new Intent(this, RentaVanMainDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void mapInit() {
        // Called once the map is available: it pads the map below the button bar, positions the
        // camera and then turns on following of the current location.
        final GoogleMap  map = getMap();
        if(map == null) { return; }
        _uiPadding(map);

        enableFollowingMode(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saves the slide-out state and the displayed texts themselves, so a rotation keeps the
        // last shown values without waiting for the next result.
        savedInstanceState.putBoolean(STATE_SLIDEOUT, optionalInfoExtended);
        savedInstanceState.putString(STATE_TRACK_LENGTH, trackedLengthKm.getText().toString());
        savedInstanceState.putString(STATE_SPEED, speedTxt.getText().toString());
        savedInstanceState.putString(STATE_AVERAGE_SPEED, averageSpeedTxt.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Flags are read again because the services may have changed them while another screen was
        // in front.
        recording = trackPrefs.getBoolean("recording", false);
        pause = trackPrefs.getBoolean("pause-tracking", false);
        live = trackPrefs.getBoolean("live", false);
        _uiUpdateButtons ();

        if(recording){
            // restartLoader, not initLoader, so the route is always reread from the provider and
            // onLoadFinished redraws the full polyline.
            getLoaderManager().restartLoader(GEOPOSITION_LOADER, null, this);
            restoreTimer();
        } else {
            // Without a recording no notification is wanted, so any one left over is cleared here.
            removeTrackingNotification();
        }

        // Hides the progress view that onClickStopBtn shows, so it does not stay up after the
        // activity comes back.
        progressDialog.setVisibility(View.INVISIBLE);

        initPace();

        final GoogleMap map = getMap();
        if(map != null){

            // The activity serves as the map's location source only while resumed; onPause
            // detaches it again.
            map.setLocationSource(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        final GoogleMap map = getMap();
        if(map != null){
            map.setLocationSource(null);
        }
    }


    @Override
    protected void onStart () {
        super.onStart();

        // Results only arrive while the activity is visible; points recorded in between come back
        // through the loader on the next onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(trackRecordReceiver,
                new IntentFilter("tracking"));
    }


    @Override
    protected void onStop () {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackRecordReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept because _showOptionShare changes item visibility later; calling that
        // before this method has run would fail on a null menu.
        this.menu = menu;
        getMenuInflater().inflate(getMenuId(), this.menu);

        liveTrackingMenuItem = this.menu.findItem(R.id.action_live);

        // A custom action view replaces the item's normal click handling, so the view's own
        // listener forwards taps to onClickLiveTracking.
        final ImageView liveTrackingView = new ImageView(this);
        final LayerDrawable liveTrackingAnimFrame =(LayerDrawable) getResources().getDrawable(R.drawable.live_tracking);

        liveTrackingView.setImageDrawable(liveTrackingAnimFrame);
        liveTrackingView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickLiveTracking();

            }});

        // our animation rotation object
        liveTrackingAnimation = (Animatable)liveTrackingAnimFrame.findDrawableByLayerId(R.id.rotate_reload);

        liveTrackingMenuItem.setActionView(liveTrackingView);

        // The menu may be built after onResume has already updated the buttons, so menu visibility
        // and the animation state are applied again here.
        _uiUpdateButtons ();
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_help:
                HelpActivity.showHelp(this, getHelpKey());
                return true;
            case R.id.action_imprint:
                startActivity(new Intent(this, ImprintActivity.class));
                return true;
            case R.id.action_live:
                onClickLiveTracking();
                return true;
            case R.id.action_preference:
                startActivity(new Intent(this, PrefActivity.class));
                return true;
            case R.id.action_share:
                onShareTrack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This method shares the current tracking with every application, which is installed and
     * can handle MIME plain-text
     */
    protected void onShareTrack() {

        // The share text is built from a fixed base address with the user name appended and passed
        // to a string resource with both the address and the name; Html.fromHtml strips the markup
        // so receiving apps get plain text.
        final String userName = GPSiesdroidApplication.ref().getApplicationUser().getUserName();

        final String urlBase = "https://www.tracks.example/liveTracking.do?username=";

        final String url = urlBase + userName;

        // build  "share live tracking" message  with userName and url
        final String message = getString(R.string.live_track_share_msg_body, url, userName);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message).toString());
        startActivity(Intent.createChooser(intent, getString(R.string.dialog_share_title)));

        Log.v(TAG, "URL for livetracking to share: " + url);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory (level);

        // Only TRIM_MEMORY_RUNNING_CRITICAL is handled; other levels leave the route untouched.
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                if(polyline != null) {
                    // Trimming happens only with at least MIN_TRIM_SIZE points and only at
                    // critical level. With 400 points, removeCount is 100, so 100 removals leave 300
                    // points.
                    final int size = _mLstPnts.size();
                    if (size >= MIN_TRIM_SIZE) {
                        // removeCount calls to remove(i) on the shrinking list, then the polyline
                        // is redrawn from what remains.
                        final int removeCount = size / TRIM_FACTOR;
                        for (int i = 0; i < removeCount; i++) {
                            _mLstPnts.remove(i);
                        }
                        polyline.setPoints(_mLstPnts);
                    }
                }
                // Set even when nothing could be trimmed, so later results keep the list from
                // growing.
                lowMemory = true;
        }
    }

    public void startTimer () {
        // Setting the base to now minus the recorded time makes the chronometer continue from that
        // time, e.g. 15000 ms recorded gives a base 15 s in the past, and 0 starts at 00:00.
        chronometer.setBase(SystemClock.elapsedRealtime() - this.time);
        chronometer.start();

        final SharedPreferences.Editor trackSharedPreferencesEditor = trackPrefs.edit();
        // The base is persisted so restoreTimer can resume the running clock after the activity is
        // recreated.
        trackSharedPreferencesEditor.putLong("timer_base", this.chronometer.getBase());
        trackSharedPreferencesEditor.apply();

        Log.d(TAG, "timer started, time: " + new Date(this.time));
    }

    public void pauseTimer () {
        // Base minus now, negated, is the elapsed time: base 10000 and now 25000 give -15000, then
        // 15000 ms.
        this.time = chronometer.getBase() - SystemClock.elapsedRealtime();
        this.time*= -1;
        final SharedPreferences.Editor trackSharedPreferencesEditor = trackPrefs.edit();
        trackSharedPreferencesEditor.putLong("time", this.time);
        trackSharedPreferencesEditor.apply();

        chronometer.stop();

        Log.d(TAG, "Timer paused, time: " + new Date(this.time));
    }

    public void restoreTimer () {
        // With no stored base the default is now, which makes a running chronometer start at zero.
        long timer_base = trackPrefs.getLong("timer_base", SystemClock.elapsedRealtime());
        if(pause) {
            // When paused, the chronometer is set from the saved elapsed time and started then
            // stopped at once, so it displays the frozen value without counting.
            chronometer.setBase(SystemClock.elapsedRealtime() - this.time);
            chronometer.start();
            chronometer.stop();
        }else {
            chronometer.setBase(timer_base);
            chronometer.start();
        }

        Log.d(TAG, "timer restored, time: " + new Date(this.time));
    }

    /* *************************************************************************
    **************************** Implemeted onClick Methods ********************
    ******************************************************************************/

    /**
     * Depending on the optionalInfoExtended boolean value, the
     * view is expanded or collapsed
     * @param view view that holds the onClick method
     */
    public void toggleShowOptionalInfo(View view) {
        // The map padding is applied again after the info panel is shown or hidden.
        _showOptionalInfo(! this.optionalInfoExtended);

        final GoogleMap map = getMap();
        if(map!= null) {
            map.setPadding(0, (int) GPSiesdroidApplication.ref().convertDpToPixel(BUTTON_BAR_HEIGHT_DP), 0, 0);
        }
    }

    public void onClickStartBtn(View view) {
        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
        // GPS has to be enabled and satellites present before recording; otherwise an error dialog
        // explains why and nothing starts.
        if(!app.isGpsProviderEnabled()){
            Log.i(TAG, "gps is disabled");
            RentaVanErrorDialog.buildAlertDialogGpsDisabled(this);
        } else if(!app.hasGpsSatellites()){
            Log.i(TAG, "no gps satellites");
            RentaVanErrorDialog.buildAlertDialogNoSatellites(this);
        }else {
            // On Android O and later the first start in a process shows an explanation dialog, and
            // recording only starts from its positive button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&  ! _sFlgDlgRecO){
                final DialogInterface.OnClickListener dlgBtnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A negative button or dismissal does nothing, while the flag below is
                        // already set, so the next tap on start records without the dialog.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                _startTracking();
                                GPStools.gpsActivate();
                            default:
                        }
                    }
                };

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.tracking_dlg_btn_ctn, dlgBtnClickListener)
                            .setNegativeButton(R.string.tracking_dlg_btn_cancel, dlgBtnClickListener)
                            .setTitle(R.string.trackingTitle)
                            .setMessage(R.string.tracking_dlg_text)
                            .create().show();
                    _sFlgDlgRecO = true;
                }
                return;
            }
            _startTracking();
            GPStools.gpsActivate();
        }
    }

    /**
     * starts a new recording on a cleared map
     */
    private void _startTracking(){
        // The map and point list are cleared and a fresh polyline created before initTracking, so
        // no points of an earlier track are drawn.
        clearMap();
        if(polyline != null) {
            polyline.remove();
        }
        polyline = getDefaultPolyLine();
        _mLstPnts.clear();
        initTracking();
    }

    public void onClickStopBtn(View view) {

        // Shown while stopping; onResume hides it again.
        this.progressDialog.setVisibility(View.VISIBLE);

        toast(R.string.tracking_stopped);

        // The timer is paused first so its stored time reflects the final elapsed time before the
        // state is reset below.
        pauseTimer();

        TrackingService.stopTrackingService(this);

        // Live tracking is stopped together with recording and the share menu item hidden, because
        // sharing is only offered while live.
        if (live) {
            TrackingService.stopLiveTrackingService(this);
            live =false;
            _showOptionShare(false);
        }
        GPStools.gpsDeactivate();
        removeTrackingNotification();

        // --- reset the tracking state ---
        recording = false;
        // Flags are reset before _uiUpdateButtons so the start button comes back and the pause and
        // stop buttons are hidden.
        pause = false;

        _uiUpdateButtons ();

        time = 0L;

        chronometer.stop();
        // Base set to now makes the stopped chronometer show zero.
        chronometer.setBase(SystemClock.elapsedRealtime());

        final float zero = 0f;
        averageSpeedTxt.setText(getString(R.string.doubleValueOneFloat, zero));
        speedTxt.setText(getString(R.string.doubleValueOneFloat, zero));
        trackedLengthKm.setText(getString(R.string.doubleValueTwoFloat, zero));

        _mLstPnts.clear();
        if(polyline != null) {
            polyline.setPoints(_mLstPnts);
        }
        clearMap();

        // Destroying the loader stops provider changes from redrawing a route that has just been
        // cleared.
        getLoaderManager().destroyLoader(GEOPOSITION_LOADER);

        Log.i(TAG, "Tracking stopped");
    }

    public void onClickPauseResumeBtn (View view) {

        // If pause is true then tracking has been resumed
        if (pause) {
            pause = false;
            _createTrackingNotification (R.string.tracking_notification_content);
            startTimer();
            toast(R.string.tracking_resumed);
            Log.i(TAG, "Tracking has been resumed");
        } else {
            pause = true;
            final SharedPreferences.Editor trackSharedPreferencesEditor = trackPrefs.edit();
            // The shown length and average speed are saved so onCreate can show them again while
            // paused, when no results arrive.
            trackSharedPreferencesEditor.putString(STATE_TRACK_LENGTH, String.valueOf(trackedLengthKm.getText()));
            trackSharedPreferencesEditor.putString("track_average_speed", String.valueOf(averageSpeedTxt.getText()));
            trackSharedPreferencesEditor.apply();

            _createTrackingNotification (R.string.tracking_notification_content_pause);

            pauseTimer();

            toast(R.string.tracking_paused);
            Log.i(TAG, "Tracking has been paused");
        }

        // The recording service toggles itself; the live service is toggled only when live
        // tracking is active, keeping both in the same state.
        TrackingService.pauseResumeTrackingService(this);
        if (live) {
            TrackingService.pauseResumeLiveTrackingService(this);
        }
        _uiUpdateButtons ();
    }

    /**
     * This method handles clicks on the live tracking symbol.
     */
    public void onClickLiveTracking () {
        // Live tracking cannot be switched off while paused; the not-started message is shown and
        // nothing changes.
        if (this.live) {
            if (pause) {
                // tracking is stopped, show error
                Toast.makeText(this, R.string.tracking_live_error_tracking_not_started, Toast.LENGTH_LONG).show();
                return;
            } else {
                TrackingService.stopLiveTrackingService(this);
                this.live = false;
                Toast.makeText(this, R.string.tracking_live_stopped, Toast.LENGTH_LONG).show();
                _showOptionShare(false);
            }
        } else {
            // Switching live tracking on requires, in this order, a running recording, a network
            // connection and an authenticated user; each failure shows its own message and returns
            // before any state changes.
            if (! recording) {
                Toast.makeText(this, R.string.tracking_live_error_tracking_not_started, Toast.LENGTH_LONG).show();
                return;
            } else {
                final GPSiesdroidApplication app = GPSiesdroidApplication.ref();
                if (! app.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.tracking_live_error_no_connection, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    final boolean logged_in = app.getApplicationUser().isAuthenticated();
                    if (! logged_in) {
                        Toast.makeText(this, R.string.tracking_live_error_not_logged_in, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        TrackingService.startLiveTrackingService(this);
                        this.live = true;
                        Toast.makeText(this, R.string.tracking_live_started, Toast.LENGTH_LONG).show();
                        _showOptionShare(true);
                    }
                }
            }
        }
        // Reached only after a successful switch, so the icon animation and the notification icon
        // reflect the new live state.
        _uiUpdateButtons ();
        _createTrackingNotification(R.string.tracking_notification_content);
    }

    /**
     * Show Share Option if LiveTracking is running.
     * Hide Share Option if LiveTracking is not running
     * @param show
     */
    private void _showOptionShare (boolean show) {
        // Depends on the menu stored in onCreateOptionsMenu.
        final MenuItem item = menu.findItem(R.id.action_share);
        item.setVisible(show);
    }

    /**
     * @return the polyline
     */
    public Polyline getPolyline() {
        return polyline;
    }



    /**
     * @param messageId messageID to mention the current live tracking state
     */
    private void _createTrackingNotification (int messageId) {

        // Icon priority: paused first, then live, then plain recording, so a paused live track
        // shows the pause icon.
        int iconRes; //NOSONAR
        if (pause) {
            iconRes = R.drawable.ic_notification_livetrack_pause;
        } else if (live) {
            iconRes =  R.drawable.ic_notification_livetrack;
        } else {
            iconRes = R.drawable.ic_notification_livetrack_record;
        }

        Notification notification; //NOSONAR
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);  //NOSONAR
        // Tapping the notification reopens this activity with the same intent it was started with;
        // FLAG_UPDATE_CURRENT updates the extras of an existing pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            final String CHANNEL_ID = TrackingActivity.class.getSimpleName();
            String channelName = "huhu";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Creating a channel with an id that already exists does not create a second one, so
            // this can run on every state change.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(iconRes)
                    .setContentText(getString(messageId))
                    .setContentIntent(contentIntent)
                    .setOnlyAlertOnce(true)
                    .build();
            // On Android O and later the notification is not posted here; it goes as an extra to
            // TrackRecordingServiceGPS, which is started as a foreground service.
            final Intent intent = new Intent(this, TrackRecordingServiceGPS.class); //NOSONAR
            intent.putExtra(SRV_PARAM_NOTIFICATION, notification);
            startForegroundService(intent);
        } else {
            // Before Android O the builder's channel id is ignored; the notification is posted
            // directly and FLAG_NO_CLEAR keeps it from being swiped or cleared.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, TAG);
            notification = notificationBuilder.setContentTitle(getString(R.string.tracking_active_notification))
                    .setContentText(getString(messageId))
                    .setSmallIcon(iconRes)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(RentaVanNotification.TRACKING_ACTIVE.getId(), notification);
        }
        Log.d(TAG, "tracking Notification created");
    }

    /*
    * removes the notification if STOP TRacking has been pressed.
    */
    public void removeTrackingNotification() {

        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE); //NOSONAR

        // Cancels the directly posted notification; on Android O and later the foreground service
        // that carries it is also told to stop.
        notificationManager.cancel(RentaVanNotification.TRACKING_ACTIVE.getId());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
           TrackRecordingServiceGPS.stop();
        }
    }

    public void setMapPosition(LatLng trackingPosition) {
        // A null position or a missing map leaves the camera unchanged.
        if(trackingPosition == null) {return;}

        final GoogleMap  map = getMap();
        if(map == null) {return;}

        map.moveCamera(CameraUpdateFactory.newLatLng(trackingPosition));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads all columns of the last track's geopositions; onLoadFinished reads only latitude
        // and longitude from them.
        return new CursorLoader(this, TrackProvider.GEOPOSITION_TRACK_LAST_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Results can still arrive after a stop; they are ignored so the cleared map stays empty.
        if(!recording){
            return;
        }

        // The list is rebuilt from scratch on each load, because the cursor holds the whole track,
        // not just new points.
        _mLstPnts.clear();
        _mLstPnts.ensureCapacity(1000);

        while (data.moveToNext()) {
            final LatLng point = new LatLng(
                    data.getDouble(data.getColumnIndex("latitude")),
                    data.getDouble(data.getColumnIndex("longitude")));
            _mLstPnts.add(point);
        }

        if(polyline != null) {
            polyline.remove();
        }

        // A new polyline replaces the old one even for an empty cursor; it then stays without
        // points and the camera is not moved.
        polyline = getDefaultPolyLine();

        // The last row is the newest position: the camera centres on it at the default zoom and it
        // becomes the current location before the full route is drawn.
        if (data.moveToLast()) {
            final LatLng point = new LatLng(
                    data.getDouble(data.getColumnIndex("latitude")),
                    data.getDouble(data.getColumnIndex("longitude")));

            final GoogleMap  map = getMap();

            if(map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, getDefaultZoom()));
            }

            final Location location = new Location("");
            location.setLatitude(point.latitude);
            location.setLongitude(point.longitude);
            setCurrentLocation(location);
            polyline.setPoints(_mLstPnts);
        }

    }

    @Override
    public void onPolylineColorChanged (int color) {
        // Copied to a local so the null check and the call use the same reference.
        final Polyline polyline = this.polyline;
        if(polyline != null) {
            polyline.setColor(color);
        }
    }


    // automatically implemented method of LoaderManager.LoaderCallbacks<Cursor>
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing to do here
    }


    /**
     * Checks if the crouton warning needs to be shown to inform the
     * use about the live tracking possibility.
     */
    private void showLiveTrackingCrouton(){
        // The hint is skipped if it has been shown before in this process or live tracking is
        // already on.
        if(_sFlgCrouton||live){
            return;
        }
        _sFlgCrouton = true;
        setCroutonArrowPosition();
        final LinearLayout crouton = (LinearLayout) findViewById(R.id.crouton_tracking);
        // Both runnables are posted right away on the view: it fades in after 5000 ms and
        // disappears at 10000 ms.
        crouton.postDelayed(new Runnable() {

            @Override
            public void run() {
                final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.crouton_show);
                crouton.startAnimation(fadeIn);
                crouton.setVisibility(View.VISIBLE);
            }
        }, CROUTON_DELAY);
        crouton.postDelayed(new Runnable() {

            @Override
            public void run() {
                crouton.setVisibility(View.GONE);
            }
        }, CROUTON_DELAY*2);
    }


    private void setCroutonArrowPosition() {

        // Without the menu item the arrow keeps its layout position.
        if (liveTrackingMenuItem == null) {
            return;
        }

        final int[] position = new int[2];
        final View crouton_arrow = findViewById(R.id.crouton_arrow);
        // The action view's x coordinate in the window becomes the arrow's left margin, so the
        // arrow points at the live tracking icon.
        liveTrackingMenuItem.getActionView().getLocationInWindow(position);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) crouton_arrow.getLayoutParams();
        layoutParams.setMargins(position[0], 0, 0, 0);
        crouton_arrow.setLayoutParams(layoutParams);
    }

    private void _uiUpdateButtons () {
        // Pause and stop are shown only while recording, start only when not, so only one of the
        // two button groups is visible at a time.
        final int visiblePause = recording ? View.VISIBLE : View.GONE;
        final int visibleStart = recording ? View.GONE : View.VISIBLE;

        if (liveTrackingMenuItem != null) {
            liveTrackingMenuItem.setVisible(recording);
        }

        _mPauseBtnLay.setVisibility(visiblePause);
        _mStopBtnLay.setVisibility(visiblePause);
        _mStartBtnLay.setVisibility(visibleStart);
        if(recording) {

            // While paused the button offers resume with a play icon; otherwise it offers pause.
            _mPauseBtnTxt.setText(pause ? R.string.tracking_btnTrackingResume : R.string.tracking_btnTrackingPause);

            _mPauseBtnTxt.setCompoundDrawablesWithIntrinsicBounds(pause ? ICN_TRACK_PLAY : ICN_TRACK_PAUSE, null, null, null);
        } else {
            _mPauseBtnTxt.setCompoundDrawablesWithIntrinsicBounds(ICN_TRACK_PAUSE, null, null, null);
        }

        if (liveTrackingAnimation != null) {
            // The live icon rotates only when live tracking is on and not paused.
            if (live && !pause) {
                liveTrackingAnimation.start();
            } else {
                liveTrackingAnimation.stop();
            }
        }
    }

    private void toast(int message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    private void _showOptionalInfo(boolean show)
    {
        final LinearLayout track_details_info_container = (LinearLayout) findViewById(R.id.track_details_info_container);
        // Also records the new state in optionalInfoExtended, which onSaveInstanceState saves and
        // toggleShowOptionalInfo inverts.
        track_details_info_container.setVisibility(show? View.VISIBLE : View.GONE);

        sliderIcon.setImageResource(show?R.drawable.gpsiestheme_ic_tracktoggle_up :R.drawable.gpsiestheme_ic_tracktoggle_down);
        this.optionalInfoExtended = show;
    }



    private void initPace () {
        // read whether the user wants pace or speed displayed
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultSwitch = getString(R.string.trackingDisplayDefault);
        String pace_switch = pref.getString("pref_tracking_display", defaultSwitch);
        // Any stored value other than the default string selects pace; a missing preference falls
        // back to the default and thus to speed.
        pace = !defaultSwitch.equals(pace_switch);

        final TextView speedTitleTxt = (TextView) findViewById(R.id.speed_lbl);
        final TextView avgSpeedTitleTxt = (TextView) findViewById(R.id.avr_speed_lbl);

        if (pace) {
            speedTitleTxt.setText(R.string.tracking_pace);
            avgSpeedTitleTxt.setText(R.string.tracking_av_pace);
        } else {
            speedTitleTxt.setText(R.string.tracking_speed);
            avgSpeedTitleTxt.setText(R.string.tracking_av_speed);
        }
    }

    /**
     * just an initialization, after tracking has started by clicking the start button.
     */
    private void initTracking(){
        // The flags are set before _uiUpdateButtons and before the notification, since both read
        // them; time 0 makes startTimer count from zero.
        recording = true;
        pause  = false;
        time = 0L;
        TrackingService.startTrackingService(this);

        _uiUpdateButtons ();

        // The details panel is opened at the start so the live values are visible.
        if(!this.optionalInfoExtended) {
            _showOptionalInfo(true);
        }
        showLiveTrackingCrouton();
        startTimer();
        this._createTrackingNotification(R.string.tracking_notification_content);
        toast(R.string.tracking_started);
        Log.i(TAG, "Tracking started");
    }

    /**
     * updates the UI of the *TrackingActivity* with the new actual location, altitude, distance, ...
     */
    private void _onTrackResult (TrackingResult trackingResult) {

        Log.d(TAG, "update location in view with result: " + trackingResult);

        if(pace) {

            // Pace values are strings and are only written when not empty, so an empty pace keeps
            // the last shown one.
            if(!TextUtils.isEmpty(trackingResult.getPace())){
                speedTxt.setText(trackingResult.getPace());
            }
            if(!TextUtils.isEmpty(trackingResult.getAvgPace())){
                averageSpeedTxt.setText(trackingResult.getAvgPace());
            }
        }
        else {
            // Current speed is only updated when the result has a speed, while the average speed
            // is always rewritten.
            if(trackingResult.hasSpeed()) {
                speedTxt.setText(getString(R.string.doubleValueOneFloat,trackingResult.getSpeedInKmPerHour()));
            }

            averageSpeedTxt.setText(getString(R.string.doubleValueOneFloat, trackingResult.getAvgSpeedInKmPerHour()));
        }
        trackedLengthKm.setText(getString(R.string.doubleValueTwoFloat, trackingResult.getTrackLength()));

        // Only points that passed the minimum distance extend the route, and only once a polyline
        // exists.
        if(trackingResult.isMinDistance() && polyline != null) {

            _mLstPnts.add(trackingResult.getLatLng());
            // Under memory pressure the oldest point is dropped for each new one once more than
            // two are held, so the list stops growing.
            if(lowMemory && _mLstPnts.size() > 2) {
                    _mLstPnts.remove(0);
            }

            if(_mUiHandle == null) {
                _mUiHandle = new Handler(Looper.getMainLooper());
            }
            // update the polyline after 50 msec
            final Runnable _uiRun = new Runnable(){
                @Override
                public void run() {
                    polyline.setPoints(_mLstPnts);
                }
            };
            _mUiHandle.postDelayed(_uiRun, 50);

        }

        // The current location is updated for every result, even when the point is not added to
        // the route.
        setCurrentLocation(trackingResult.getLocation());
    }

    /**
     * BUTTON Bar adaption to Map
     * @param map used to correct the  Ui
     */
    private void _uiPadding (GoogleMap map) {

        final GPSiesdroidApplication app = GPSiesdroidApplication.ref();

        // While recording only the zoom is set, since the loader moves the camera to the last
        // recorded point.
        map.setPadding(0, (int) app.convertDpToPixel(BUTTON_BAR_HEIGHT_DP), 0, 0);
        if(recording){
            map.moveCamera(CameraUpdateFactory.zoomTo(getDefaultZoom()));
            return;
        }

        // When idle the camera goes to the application's last known location; without one the map
        // stays where it is.
        final Location  location = app.getLastLocation();
        if(location == null) { return; }
        setCurrentLocation(location);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), getDefaultZoom()));
    }


    @Override
    public int getContentViewId() {
        return R.layout.activity_tracking;
    }


    @Override
    public String getHelpKey() {
        return "TrackingActivity";
    }


    @Override
    protected int getMenuId() {
        return R.menu.tracking;
    }


    /**
     * Receives "tracking" broadcasts for the activity; it is registered in onStart and
     * unregistered in onStop.
     */
    private final class TrackRecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without a "result" extra are ignored.
            final TrackingResult trackingResult = intent.getParcelableExtra("result");

            if (trackingResult != null) {
                _onTrackResult(trackingResult);
            }
        }
    }

}
