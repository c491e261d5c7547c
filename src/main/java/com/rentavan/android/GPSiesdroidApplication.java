package com.rentavan.android;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.appboy.AppboyLifecycleCallbackListener;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanHostnameVerifier;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.database.DatabaseService;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.image.ImageCache;
import com.rentavan.android.netcheck.MQServiceGPS;
import com.rentavan.android.preference.Preferences;
import com.rentavan.android.track.BookmarkService;
import com.rentavan.android.tracking.GPStools;
import com.rentavan.android.units.LengthUnit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import de.garrotec.NCmqHelper;

/**
 * Central point where all application specific elements gains access.
 * ---
 * Global appliation class hold's
 *  Current Location and other stuff.
 */
public final class GPSiesdroidApplication extends MultiDexApplication implements AsyncTaskCompleteListener<AuthenticatedUser> {

   private static final String TAG = GPSiesdroidApplication.class.getSimpleName();

   private static GPSiesdroidApplication _sThis;
   private RentaVanRemoteService remoteService;
   private DatabaseService databaseService;
   private BookmarkService bookmarkService;
   private Tracker tracker;
   private final ImageCache imageCache;
   private TrackType temporaryTrackType;
   private Executor sqlExecuter;

   private boolean trackingActive;
   private boolean liveTrackingActive;

   private boolean analyticsAllowed = true;
   private final List<Long> downloadReference = new ArrayList<>();

   // save the cache path to avoid constant calls to getExternalCacheDir()
   private File _mPathCache;

   /**
    * Application and user specific data!
    */
   private AuthenticatedUser applicationUser;

   /** time to consider a location as "fresh" */
   private static final int LIFETIME_CURRENT_LOCATION = 3 * 60000;

   private Location lastKnownLocation = null;

   /** static reference to google API client */
   private GoogleApiClient client;

   /**
    * Poll interval in milliseconds while another connect is in progress.
    */
   private static final int WAIT_TIME_CLIENT_CONNECTION = 100;

   /** time to wait for google api client to deliver location in seconds */
   private static final int TIMEOUT = 6;
   /**
    * Baseline screen density in dpi at which one dp equals one pixel.
    */
   private static final float DP_TO_PX = 160;
   private static final String UPLOAD_URL = "https://upload.example/upload2_nc.php";
   private static final String APP_KEY = "YOUR_APP_KEY";
   private static final String NC_API_KEY = "YOUR_NC_API_KEY";
   private static final String NC_AES_KEY = "YOUR_NC_AES_KEY";

   /** Assign 10 MB for HTTP respones cache */
   private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;

   /**
    * Default constructor.
    */
   public GPSiesdroidApplication() {

      // Assigned in the constructor so ref() returns this instance as soon as the platform has
      // built the application, before onCreate runs.
      _sThis = this;
      imageCache = new ImageCache(this);

   }

   /**
    * To get instance of the application.
    * @return application (GPSiesdroidApplication) instance
    */
   public static GPSiesdroidApplication ref() {

      return _sThis;

   } // public static RentaVanApplication ref() {

   @Override
   @SuppressLint({ "MissingPermission", "NewApi" })
   public void onCreate() {

      super.onCreate();
      registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener(true, true));
      HttpsURLConnection.setDefaultHostnameVerifier(new RentaVanHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));

      // setup Google Location Client instance
      this.client = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
      Log.i(TAG, "+++ Google GPS Location Client created: " + this.client);

      Log.i(TAG, "get currect location with location manager");
      LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      Criteria criteria = new Criteria();
      criteria.setCostAllowed(true);
      String bestProvider = locationManager.getBestProvider(criteria, true);
      // getBestProvider with enabledOnly true returns null when no matching provider is enabled.
      if (!TextUtils.isEmpty(bestProvider) && GPStools.hasPermFine(this)) {
         lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
      }

      if (lastKnownLocation != null) {
         Log.d(TAG, "found location: " + lastKnownLocation);
         // invalidate to force querying next time
         lastKnownLocation.setTime(0L);
      }

      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
            ConnectionResult.SUCCESS) {
         // The refresh uses the fused provider, which needs Google Play services.
         _updateLastKnownLocation();
      }

      enableHttpCaching();

      // read all status from cache
      Log.d(TAG, "read tracking preferences");
      SharedPreferences preferences = getSharedPreferences("track", MODE_PRIVATE);
      this.trackingActive = preferences.getBoolean("recording", false);
      this.liveTrackingActive = preferences.getBoolean("live", false);

      Log.d(TAG, "read user preferences");
      // read latest local user settings if any
      SharedPreferences preferencesAuthFile = getSharedPreferences("pref_authentication_file", MODE_PRIVATE);
      String authenticatedUserHash = preferencesAuthFile.getString("pref_hash_value", null);

      // storing user specific properties
      this.applicationUser = new AuthenticatedUser();
      applicationUser.setAuthenticatedHash(authenticatedUserHash);
      // Authenticated only means a stored hash exists, until the server check started below
      // answers in onTaskComplete.
      applicationUser.setAuthenticated(!TextUtils.isEmpty(authenticatedUserHash));

      SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
      // The preferred track type is restored only for an authenticated user, defaulting to BIKING.
      if (applicationUser.isAuthenticated()) {
         applicationUser.
               setPreferredTrackType(
                     TrackType
                           .get(defPref.getString("preferred_track_type",
                                                  TrackType.BIKING.getTrackType())));
      }
      applicationUser.setUserName(defPref.getString("pref_login_username", ""));

      Log.d(TAG, "temporary created user from shared preferences: " + this.applicationUser);
      checkUserAuthentication(authenticatedUserHash);

      // setup locale
      setLocaleFromPreference();

      analyticsAllowed = Preferences.isAnalytics();
      // The NetCheck SDK must be prepared before the consent dialog or this start hands it the consent.
      NCmqHelper.prepare(this, NC_API_KEY, NC_AES_KEY, MQServiceGPS.class, null, null);
      NCmqHelper.cnfSetUploadURL(UPLOAD_URL);
      NCmqHelper.start(analyticsAllowed);

      Log.i(TAG, "Application created");
   }

   public void setLocaleFromPreference() {

      // setup locale
      Log.d(TAG, "read language from SharedPreferences");
      SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);
      if (mPref.contains("pref_locale")) {
         Locale.setDefault(new Locale(mPref.getString("pref_locale",
                                                      getString(R.string.localeTypeDefault))));
      }

      Resources resources = getApplicationContext().getResources();
      Configuration config = resources.getConfiguration();
      // Pushes the default locale into the application resources so later string lookups use it.
      config.locale = Locale.getDefault();
      resources.updateConfiguration(config, resources.getDisplayMetrics());
      Log.d(TAG, "set language: " + Locale.getDefault());
   }

   public boolean isNetCheckAllowed() {

      // False when no user object is set.
      return this.applicationUser != null ? this.applicationUser.isNetCheckEnabled() : false;
   }

   /**
    * Enable HTTP Response caching
    */
   private void enableHttpCaching() {

      try {
         File httpCacheDir = new File(getApplicationContext().getCacheDir(), "http");
         // Installs a 10 MB cache under the internal cache dir; on IOException the app continues
         // without one.
         HttpResponseCache.install(httpCacheDir, HTTP_CACHE_SIZE);
         // To correct the Invalid cache counters warning!
         HttpResponseCache.getInstalled().delete();
         Log.i(TAG, "Caching for HTTP responses enabled. Cache-Dir == " + httpCacheDir.getAbsolutePath());
      } catch (IOException e) {
         Log.e(TAG, "creating HTTP response cache failed:" + e);
      }
   }

   public Location getLastLocation() {

      // A fix is fresh for 3 minutes: one taken at t = 1000000 ms expires once the clock reaches
      // 1180000 ms. The refresh runs on a background thread, so this call never waits for it.
      if (lastKnownLocation == null ||
          lastKnownLocation.getTime() + LIFETIME_CURRENT_LOCATION <=
            System.currentTimeMillis()) {
         // invalid position - update needed
         _updateLastKnownLocation();
      }
      // The value may still be stale or null here; the background refresh only takes effect on
      // later calls.
      return this.lastKnownLocation;
   }

   /**
    * Returns the cached location whenever one exists, whatever its age. Otherwise it starts a
    * refresh and waits up to waitTimeMillis for it. It returns null without fine location
    * permission or when no fix arrives in time. Thread.join(0) waits until the thread ends, so 0
    * means no timeout.
    */
   public Location getLastLocationWaiting(int waitTimeMillis) {

      Location result = null;
      if (lastKnownLocation != null) {
         // direct result with valid location
         result = lastKnownLocation;
      } else {
         // first shot - update needed?
         Thread locationThread = _updateLastKnownLocation();
         if (locationThread == null) {
            // permission problem - means null has to be returned
            return result;
         }
         try {
            // if requesting the thread is already
            // finishing set result directly else wait for timeout
            if (this.lastKnownLocation == null) {
               locationThread.join(waitTimeMillis);
            }
         } catch (InterruptedException e1) {
            // ignore
         }

         result = this.lastKnownLocation;
      }
      return result;
   }

   /**
    * @return distance to the given position in kilometers, rounded up to one decimal
    */
   public double getDistanceTo(double mpLatitude, double mpLongitude) {

      double result = 0.0;
      // getLastLocation is only called when the field is null; after it, the field is read
      // directly and may still be null if the refresh has not finished.
      if (this.lastKnownLocation == null && getLastLocation() == null) {
         // still no location => return
         return result;
      }
      Location targetLocation = new Location("");
      targetLocation.setLatitude(mpLatitude);
      targetLocation.setLongitude(mpLongitude);
      float distance = this.lastKnownLocation.distanceTo(targetLocation); // in meters
      // Kilometres rounded up to one decimal: 1234 m gives 1.234 km, then 12.34, then ceil 13,
      // then 1.3.
      result = Math.ceil(LengthUnit.METERS.toKilometers(distance) * 10) * 0.1;
      return result;
   }

   /**
    *  Wait blocking for connect with a timeout of 6 seconds
    */
   public void blockingConnect() {

      // Serialises connect attempts from concurrent location threads. A caller polls every 100 ms
      // while a connect is in progress, then connects itself with a 6 second timeout only if the
      // client is neither connecting nor connected.
      synchronized (this) {
         while (client.isConnecting()) {
            SystemClock.sleep(WAIT_TIME_CLIENT_CONNECTION);
         }
         if (!client.isConnecting() && !client.isConnected()) {
            client.blockingConnect(TIMEOUT, TimeUnit.SECONDS);
         }
      }
   }


   /**
    * Checks if the GPS on the device is activated.
    *
    * @return true if the GPS is activated.
    */
   public boolean isGpsProviderEnabled() {

      // test whether gps provider is activated on device
      LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
      return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
   }

   /**
    * Checks if there are available satellites.
    *
    * @return true if the is at least one satellite available.
    */
   public boolean hasGpsSatellites() {

      if (!GPStools.hasPermFine(this)) {
         return false;
      }

      LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
      GpsStatus status = lm.getGpsStatus(null);

      if(status != null) {
         // getMaxSatellites is the status's capacity (255 up to Android 10), not the satellites in
         // view, so the satellites themselves are looked at.
         return status.getSatellites().iterator().hasNext();
      }

      return false;
   }

   /**
    * @return active client location instance
    */
   public GoogleApiClient getClient() {

      return client;
   }

   /**
    * This method is never called in a production environment.
    */
   @Override
   public void onTerminate() {

      Log.i(TAG, "+++ RentaVan Application terminated");
      super.onTerminate();
   }

   public boolean isNetworkAvailable() {

      ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
         return false;
      }
      // Any single connected network counts; a null array means offline.
      NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
      if (allNetworkInfo != null) {
         for (NetworkInfo networkInfo : allNetworkInfo) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
               return true;
            }
         }
      }
      return false;

   } // public boolean isNetworkAvailable() {

   public void checkUserAuthentication(String pHashCode) {

      // Asynchronous: the answer arrives in onTaskComplete or onTaskError. From onCreate the hash
      // may be null.
      this.getRemoteService().validateAccount(pHashCode, this);
   }

   @Override
   public void onTaskComplete(AuthenticatedUser pResult) {

      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
      // A rejected account loses its stored hash, username and track type, so the next start reads
      // it as unauthenticated.
      if (!pResult.isAuthenticated()) {
         pResult.setAuthenticated(false);
         this.applicationUser.setAuthenticated(false);
         this.applicationUser.setUserName(null);
         SharedPreferences.Editor editorAuthFile = getSharedPreferences("pref_authentication_file", MODE_PRIVATE).edit();
         editorAuthFile.clear();
         editorAuthFile.apply();
         edit.remove("pref_login_username");
         edit.remove("preferred_track_type");
      } else {
         this.applicationUser.setPreferredTrackType(pResult.getPreferredTrackType());
         edit.putString("preferred_track_type", pResult.getPreferredTrackType().getTrackType());
      }
      // Both branches share this editor; apply writes asynchronously.
      edit.apply();
      // The net check flag follows the server result whether or not the account is authenticated.
      this.applicationUser.setNetCheckEnabled(pResult.isNetCheckEnabled());

   }

   @Override
   public void onTaskError(RentaVanErrorResponse<AuthenticatedUser> pResult) {

      Log.e(TAG, "Error checking user authentication: "+pResult.getHttpErrorCode());
   }

   boolean isBikingJoggingTrekkingType(TrackType trackType) {

      return
            this.isBiking(trackType) ||
              (trackType == TrackType.TREKKING ||
                 (trackType == TrackType.JOGGING));
   }

   private boolean isBiking(TrackType trackType) {

      return trackType == TrackType.BIKING ||
               TrackType.RACINGBIKE == trackType ||
                 TrackType.MOUNTAINBIKING == trackType;
   }

   public float convertDpToPixel(float dp) {

      Resources resources = getResources();
      DisplayMetrics metrics = resources.getDisplayMetrics();
      // densityDpi relative to the 160 dpi baseline: at 480 dpi, 10 dp gives 30 px.
      float px = dp * (metrics.densityDpi / DP_TO_PX);
      return px;
   }

   public AuthenticatedUser getApplicationUser() {

      return this.applicationUser;
   }

   public void setApplicationUser(AuthenticatedUser pApplicationUser) {

      this.applicationUser = pApplicationUser;
   }

   public RentaVanRemoteService getRemoteService() {

      if (this.remoteService == null) {
         this.remoteService = new RentaVanRemoteService(APP_KEY, "3.4.4");
      }
      return this.remoteService;
   }

   public void setRemoteService(RentaVanRemoteService pRemoteService) {

      this.remoteService = pRemoteService;
   }

   public DatabaseService getDatabaseService() {

      if (this.databaseService == null) {
         databaseService = new DatabaseService(this);
      }
      return this.databaseService;
   }

   public ImageCache getImageCache() {

      return this.imageCache;
   }

   public BookmarkService getBookmarkService() {

      if (bookmarkService == null) {
         bookmarkService = new BookmarkService(this);
      }
      return bookmarkService;
   }

   public Tracker getTracker() {

      if (tracker == null) {
         tracker = new Tracker();
      }
      return tracker;
   }

   @SuppressWarnings("unused")
   public void setAnalyticsAllowed(boolean pAnalyticsAllowed) {

      analyticsAllowed = pAnalyticsAllowed;
   }

   public boolean isAnalyticsAllowed() {
      return true;
   }

   /**
    * Derived lazily from the user's preferred type, falling back to BIKING for any other type. A
    * null preferred type fails every comparison and also ends as BIKING. Setting null through the
    * setter makes the next call derive it again.
    */
   public TrackType getTemporaryTracktype() {

      if (this.temporaryTrackType == null) {
         this.temporaryTrackType = this.applicationUser.getPreferredTrackType();
         if (!this.isBikingJoggingTrekkingType(this.temporaryTrackType)) {
            this.temporaryTrackType = TrackType.BIKING;
         }
      }
      return this.temporaryTrackType;
   }

   public void setTemporaryTrackType(TrackType pTemporaryTrackType) {

      this.temporaryTrackType = pTemporaryTrackType;
   }

   public int getBackgroundResourceId() {

      int backgroundResourceId;
      // All biking variants fall to the default branch.
      switch(getTemporaryTracktype()) {
         case JOGGING:
            backgroundResourceId = R.drawable.background_jogging;
            break;
         case TREKKING:
            backgroundResourceId = R.drawable.background_walking;
            break;
         default:
            backgroundResourceId = R.drawable.background_biking;
            break;
      }
      return backgroundResourceId;
   }

   public synchronized Executor getSqlExecuter() {

      if (sqlExecuter == null) {
         // A single thread runs SQL tasks one at a time in submission order. The method is
         // synchronized so only one executor is ever created.
         sqlExecuter = Executors.newSingleThreadExecutor();
      }

      return sqlExecuter;
   }

   public boolean isTrackingActive() {

      return trackingActive;
   }

   public void setTrackingActive(boolean pTrackingActive) {

      this.trackingActive = pTrackingActive;
   }

   public boolean isLiveTrackingActive() {

      return liveTrackingActive;
   }

   public void setLiveTrackingActive(boolean pLiveTrackingActive) {

      this.liveTrackingActive = pLiveTrackingActive;
   }

   public void addDownloadReference(long pDownLoadId) {

      this.downloadReference.add(pDownLoadId);
   }

   public void removeDownloadReference(long pDownLoadId) {

      if (this.downloadReference.contains(pDownLoadId)) {
         // Long.valueOf selects List.remove(Object). Passing the primitive long would not compile
         // against remove(int index).
         this.downloadReference.remove(Long.valueOf(pDownLoadId));
      }
   }

   public List<Long> getDownloadReference() {

      // Returns the live list itself, so callers' changes affect the stored references.
      return downloadReference;
   }

   /**
    * @return the path to use for temporary storage.
    *   guaranteed to return a valid File.
    */
   @NonNull
   public File getCachePath() {
      // Computed once and cached. Order is external cache, then internal cache, then the
      // filesystem root, so the result is never null; the mkdirs result is not checked.
      if( _mPathCache != null ) {
         return _mPathCache;
      }
      File path = null;
      try {
         path = this.getExternalCacheDir();
      }
      catch (Throwable t) {
         // ignore, fall back to internal storage
      }
      if( path == null ) {
         // fallback to internal cache
         path = this.getCacheDir();
      }
      if( path == null ) {
         // fallback
         path = new File("/");
      }
      // write path if it doesn't exist
      path.mkdirs();
      _mPathCache = path;
      return _mPathCache;
   }

   /**
    * Returns null without fine location permission; otherwise returns the started thread so
    * callers can join it. The thread writes lastKnownLocation, which readers read without locking,
    * and keeps the old value when the fused provider returns null or the client does not connect.
    */
   private Thread _updateLastKnownLocation() {

      if (!GPStools.hasPermFine(this)) {
         // permission problem - means null has to be returned
         return null;
      }
      Thread locationThread = new Thread(new Runnable() {
         @Override
         public void run() {

            // Connect, query and disconnect hold the lock blockingConnect takes, so a concurrent
            // refresh cannot disconnect the client between this one's connect and its query.
            synchronized (GPSiesdroidApplication.this) {
               GPSiesdroidApplication.this.blockingConnect();
               // A connect that timed out or failed leaves the client unconnected, and querying
               // it would throw.
               if (!GPSiesdroidApplication.this.client.isConnected()) {
                  return;
               }
               Location lastLocation = LocationServices.
                     FusedLocationApi.
                     getLastLocation(GPSiesdroidApplication.this.client);
               Log.v(TAG, "+++ GPS Location retrieved: " + lastLocation +
                     "from client: " + GPSiesdroidApplication.this.client);
               if (lastLocation != null) {
                  // readers of the field do not lock
                  GPSiesdroidApplication.this.lastKnownLocation = lastLocation;
               }

               // The client stays connected while recording or live tracking, so only idle queries
               // disconnect it.
               if (!GPSiesdroidApplication.this.trackingActive && !GPSiesdroidApplication.this.liveTrackingActive) {
                  GPSiesdroidApplication.this.client.disconnect();
               }
            }
         }
      });
      locationThread.start();
      return locationThread;
   }
}
