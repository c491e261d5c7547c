/*
 * Serves tracks, their GPS points, bookmarks and history rows from one SQLite database through
 * content URIs. Each public entry point (query, insert, update, delete) runs the URI through the
 * static matcher and dispatches to a private helper that works on one table. Every helper shares
 * the single writable database opened in onCreate, which shutdown closes. Change notifications go
 * through notifyChange, which stays silent while applyBatch is running, so changes made inside a
 * batch send no notifications. Track ids come either from the second path segment or, for "last"
 * URIs, from the row with the highest id.
 */
package com.rentavan.android.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TrackProvider extends ContentProvider {

   /**
    * Appended to a column name to build a parameterised selection such as "id=?", with the value
    * passed separately as a selection argument.
    */
   private static final String IS = "=?";

   public static final String PROVIDER_NAME = "com.rentavan.android.database.TrackProvider";

   public static final String CONTENT_URL = "content://" + PROVIDER_NAME;

   public static final Uri CONTENT_URI = Uri.parse(CONTENT_URL);

   public static final String COLUMN_ID = "id";

   public static final String TABLE_TRACKS = "tracks";

   public static final String COLUMN_TRACKS_TRACKPOINTS = "tracks_trackpoints";

   public static final String COLUMN_TRACKS_NAME = "name";

   public static final String COLUMN_TRACKS_CREATED_AT = "created_at";

   public static final String COLUMN_TRACKS_LENGTH = "length";

   public static final String COLUMN_TRACKS_AVERAGE_SPEED = "average_speed";

   public static final String COLUMN_TRACKS_PAUSE = "pause";

   public static final String COLUMN_TRACKS_SAVED = "saved";

   public static final String COLUMN_TRACKS_UPLOADED = "uploaded";

   public static final String COLUMN_TRACKS_DESCRIPTION = "description";

   public static final String COLUMN_TRACKS_TRACK_ROAD = "track_road";

   public static final String COLUMN_TRACKS_TRACK_ROAD_BED = "track_road_bed";

   public static final String COLUMN_TRACKS_TRACK_CHARACTERISTICS = "track_characteristics";

   public static final String COLUMN_TRACKS_TRACK_CLASSIFICATIONS = "track_classifications";

   public static final String COLUMN_TRACKS_VISIBILITY = "visibility";

   public static final String COLUMN_TRACKS_TRACK_TYPES = "types";

   public static final String COLUMN_TRACKS_TRACK_ATTRIBUTES = "attributes";

   public static final String TABLE_GPS = "gps";

   public static final String COLUMN_GPS_TRACKID = "trackid";

   public static final String COLUMN_GPS_LAT = "latitude";

   public static final String COLUMN_GPS_LONG = "longitude";

   public static final String COLUMN_BOOKMARKS_FILEID = "fileId";

   public static final String COLUMN_BOOKMARKS_NAME = "track_name";

   public static final String COLUMN_BOOKMARKS_LENGTH = "track_length";

   public static final String COLUMN_BOOKMARKS_USER = "user_name";

   public static final String COLUMN_BOOKMARKS_PROPERTY = "property";

   public static final String COLUMN_BOOKMARKS_STATUS = "bookmarks_status";

   public static final String COLUMN_BOOKMARKS_CREATED_AT = "bookmark_created_at";

   public static final String COLUMN_BOOKMARKS_TRACKTYPES = "tracktypes";

   public static final String COLUMN_BOOKMARKS_UPLOADED = "bookmarks_uploaded";

   public static final String COLUMN_BOOKMARKS_DELETED = "bookmarks_deleted";

   public static final String COLUMN_HISTORY_FILEID = "history_fileId";

   public static final String COLUMN_HISTORY_NAME = "history_track_name";

   public static final String COLUMN_HISTORY_LENGTH = "history_track_length";

   public static final String COLUMN_HISTORY_USER = "history_user_name";

   public static final String COLUMN_HISTORY_PROPERTY = "history_property";

   public static final String COLUMN_HISTORY_STATUS = "history_status";

   public static final String COLUMN_HISTORY_CREATED_AT = "history_created_at";

   public static final String COLUMN_HISTORY_TRACKTYPES = "history_tracktypes";

   public static final String TABLE_BOOKMARKS = "bookmarks";

   public static final String TABLE_HISTORY = "history";

   /**
    * Match codes returned by URI_MATCHER; each switch in query, insert, update and delete branches
    * on them, and any other code falls through to an IllegalArgumentException.
    */
   private static final int TRACK = 1;

   private static final int TRACK_ID = 2;

   private static final int TRACK_LAST = 3;

   private static final int GEOPOSITION_ID = 4;

   private static final int GEOPOSITION_TRACK_ID = 5;

   private static final int GEOPOSITION_TRACK_LAST = 6;

   private static final int BOOKMARKS = 7;

   private static final int HISTORY = 8;

   public static final String TRACK_PATH = "track";

   public static final Uri TRACK_URI = Uri.withAppendedPath(CONTENT_URI, TRACK_PATH);

   public static final Uri TRACK_LAST_URI = Uri.withAppendedPath(TRACK_URI, "last");

   public static final String GEOPOSITION_PATH = "geoposition";

   public static final Uri GEOPOSITION_URI = Uri.withAppendedPath(CONTENT_URI, GEOPOSITION_PATH);

   /**
    * Resolves to .../track/last/geoposition, which addresses the points of whichever track
    * currently has the highest id.
    */
   public static final Uri GEOPOSITION_TRACK_LAST_URI =
         Uri.withAppendedPath(TRACK_LAST_URI, GEOPOSITION_PATH);

   public static final String BOOKMARKS_PATH = "bookmarks";

   public static final String HISTORY_PATH = "history";

   public static final Uri BOOKMARKS_URI = Uri.withAppendedPath(CONTENT_URI, BOOKMARKS_PATH);

   public static final Uri HISTORY_URI = Uri.withAppendedPath(CONTENT_URI, HISTORY_PATH);

   private static final String INVALID_URI = "Invalid URI: ";

   private static final String TAG = TrackProvider.class.getSimpleName();

   public static Uri geopositionsForTrack(long id) {
      Uri trackUri = ContentUris.withAppendedId(TRACK_URI, id);
      return Uri.withAppendedPath(trackUri, GEOPOSITION_PATH);
   }

   /**
    * For id 12 this yields .../geoposition/12, matched as GEOPOSITION_ID, whose id getTrackId
    * later reads from path segment 1.
    */
   public static Uri geopositionForId(long id) {
      return ContentUris.withAppendedId(GEOPOSITION_URI, id);
   }

   private static final UriMatcher URI_MATCHER;
   static {
      URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
      // "#" only matches a numeric segment, so "track/7" maps to TRACK_ID while "track/last" maps
      // to TRACK_LAST rather than being treated as an id.
      URI_MATCHER.addURI(PROVIDER_NAME, TRACK_PATH, TRACK);
      URI_MATCHER.addURI(PROVIDER_NAME, TRACK_PATH + "/#", TRACK_ID);
      URI_MATCHER.addURI(PROVIDER_NAME, TRACK_PATH + "/last", TRACK_LAST);
      URI_MATCHER.addURI(PROVIDER_NAME, GEOPOSITION_PATH + "/#", GEOPOSITION_ID);
      URI_MATCHER.addURI(PROVIDER_NAME, TRACK_PATH + "/#/" + GEOPOSITION_PATH, GEOPOSITION_TRACK_ID);
      URI_MATCHER.addURI(PROVIDER_NAME, TRACK_PATH + "/last/" + GEOPOSITION_PATH, GEOPOSITION_TRACK_LAST);
      URI_MATCHER.addURI(PROVIDER_NAME, BOOKMARKS_PATH, BOOKMARKS);
      URI_MATCHER.addURI(PROVIDER_NAME, HISTORY_PATH, HISTORY);
   }

   /**
    * Opened once in onCreate and used by every operation; no method reopens it, so nothing works
    * after shutdown closes it.
    */
   private TrackDatabase database;

   private SQLiteDatabase writeableDatabase;

   /**
    * True only for the duration of applyBatch; notifyChange checks it to suppress per-operation
    * notifications.
    */
   private boolean batch = false;

   @Override
   public boolean onCreate() {
      database = new TrackDatabase(getContext());
      Log.d(TAG, "database created: " + database.getDatabaseName());
      writeableDatabase = database.getWritableDatabase();
      Log.d(TAG, "open writeable db: " + writeableDatabase.hashCode());
      Log.d(TAG, "provider created: " + this.hashCode());
      return true;
   }

   @Override
   public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
      ContentProviderResult[] results;
      batch = true;
      writeableDatabase.beginTransaction();
      Log.i(TAG, "transaction started");
      try {
         results = super.applyBatch(operations);
         writeableDatabase.setTransactionSuccessful();
      } catch (Exception e) {
         Log.i(TAG, "transaction failed");
         // Any failure, whatever its type, reaches the caller as an IllegalArgumentException
         // wrapping the original.
         throw new IllegalArgumentException(e);
      } finally {
         // Reset in finally so a failed batch does not leave notifications switched off for later
         // calls.
         batch = false;
         writeableDatabase.endTransaction();
         Log.i(TAG, "transaction finished");
      }
      return results;
   }

   /**
    * Sends a change notification to observers of the given URI, with no observer to exclude,
    * unless a batch is in progress.
    */
   private void notifyChange(final Uri notifyUri) {
      if (!batch) {
         getContext().getContentResolver().notifyChange(notifyUri, null);
      }
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      String trackId;
      switch (URI_MATCHER.match(uri)) {
         case TRACK:
            return deleteTrack(selection, selectionArgs);
         case TRACK_LAST:
            // When the tracks table is empty getLastTrackId returns "0", so the delete targets id
            // 0.
            trackId = getLastTrackId();
            return deleteTrackById(trackId);
         case TRACK_ID:
            trackId = getTrackId(uri);
            return deleteTrackById(trackId);
         case GEOPOSITION_ID:
            // For .../geoposition/12 getTrackId returns segment 1, "12", which here is the point's
            // own id rather than a track id.
            return deleteGeopositionById(getTrackId(uri));
         case GEOPOSITION_TRACK_ID:
            return deleteGeopositionByTrackId(getTrackId(uri));
         case GEOPOSITION_TRACK_LAST:
            return deleteGeopositionByTrackId(getLastTrackId());
         case BOOKMARKS:
            return deleteBookmark(selection, selectionArgs);
         case HISTORY:
            return deleteHistory(selection, selectionArgs);
         default:
            throw new IllegalArgumentException(INVALID_URI + uri);
      }
   }

   private int deleteGeopositionById(String id) {
      return writeableDatabase.delete(TABLE_GPS, COLUMN_ID + IS, new String[] {
         id
      });
   }

   private int deleteGeopositionByTrackId(String trackId) {
      return writeableDatabase.delete(TABLE_GPS, COLUMN_GPS_TRACKID + IS, new String[] {
         trackId
      });
   }

   /**
    * Always notifies the collection URI; the per-track URI, for example .../track/7, only when an
    * id is given, so a null or empty id notifies just the collection.
    */
   private void notifyTrackChanged(String trackId) {
      notifyChange(TRACK_URI);
      if (!TextUtils.isEmpty(trackId)) {
         notifyChange(Uri.withAppendedPath(TRACK_URI, trackId));
      }
   }

   private int deleteBookmark(String selection, String[] selectionArgs) {
      int i = writeableDatabase.delete(TABLE_BOOKMARKS, selection, selectionArgs);
      notifyChange(BOOKMARKS_URI);
      return i;
   }

   private int deleteHistory(String selection, String[] selectionArgs) {
      int i = writeableDatabase.delete(TABLE_HISTORY, selection, selectionArgs);
      notifyChange(HISTORY_URI);
      return i;
   }

   /**
    * Deletes the track row and all its GPS points inside one transaction, so either both go or
    * neither does. The returned count covers only rows removed from the tracks table. Notification
    * happens after the transaction ends.
    */
   private int deleteTrackById(String trackId) {
      int i;
      try {
         writeableDatabase.beginTransaction();
         i = writeableDatabase.delete(TABLE_TRACKS, COLUMN_ID + IS, new String[] {
            trackId
         });
         // The number of point rows removed here is discarded.
         deleteGeopositionByTrackId(trackId);
         writeableDatabase.setTransactionSuccessful();
      } finally {
         writeableDatabase.endTransaction();
      }
      notifyTrackChanged(trackId);
      return i;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      switch (URI_MATCHER.match(uri)) {
         case TRACK:
            // return uri for new track
            return createNewTrack(uri, values);
         case GEOPOSITION_TRACK_ID:
            // The point is attached to the track id taken from the URI, for example "7" from
            // .../track/7/geoposition.
            return insertNewGeoposition(uri, values, getTrackId(uri));
         case GEOPOSITION_TRACK_LAST:
            return insertNewGeoposition(uri, values, getLastTrackId());
         case BOOKMARKS:
            return insertNewBookmark(uri, values);
         case HISTORY:
            return insertHistory(uri, values);
         default:
            throw new IllegalArgumentException(INVALID_URI + uri);
      }
   }

   /**
    * Inserts a bookmark only if no row with the same fileId already exists, so repeated inserts of
    * one file leave a single row. The query goes through this provider's own query method. The
    * input URI is returned whether or not a row was written.
    */
   private Uri insertNewBookmark(Uri uri, ContentValues values) {
      boolean isFound = false;
      Cursor cursor = query(BOOKMARKS_URI, null, "fileId=?", new String[] {
         values.getAsString(COLUMN_BOOKMARKS_FILEID)
      }, null);
      if (cursor != null) {
         isFound = cursor.moveToFirst();
         cursor.close();
      }
      // A notification is sent only when a row was actually added.
      if (!isFound) {
         writeableDatabase.insert(TABLE_BOOKMARKS, null, values);
         notifyChange(BOOKMARKS_URI);
      }
      return uri;
   }

   private Uri insertHistory(Uri uri, ContentValues values) {
      writeableDatabase.insert(TABLE_HISTORY, null, values);
      notifyChange(HISTORY_URI);
      return uri;
   }

   /**
    * Returns cursors straight from the database; callers own them and must close them.
    */
   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
         String sortOrder) {
      String trackId;
      switch (URI_MATCHER.match(uri)) {
         case TRACK:
            return getTrack(projection, selection, selectionArgs, sortOrder);
         case TRACK_LAST:
            return getLastTrack();
         case TRACK_ID:
            trackId = getTrackId(uri);
            return getTrackWithId(trackId, projection, sortOrder);
         case GEOPOSITION_TRACK_ID:
            trackId = getTrackId(uri);
            return getGeopositionByTrackId(trackId, projection, sortOrder);
         case GEOPOSITION_TRACK_LAST:
            trackId = getLastTrackId();
            return getGeopositionByTrackId(trackId, projection, sortOrder);
         case BOOKMARKS:
            return getBookmarks(projection, selection, selectionArgs, sortOrder);
         case HISTORY:
            return getHistory(projection, selection, selectionArgs, sortOrder);
         default:
            throw new IllegalArgumentException(INVALID_URI + uri);
      }
   }

   private Cursor getBookmarks(String[] projection, String selection, String[] selectionArgs,
         String sortOrder) {
      return writeableDatabase.query(TABLE_BOOKMARKS, projection, selection, selectionArgs, null, null,
            sortOrder);
   }

   private Cursor getHistory(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return writeableDatabase.query(TABLE_HISTORY, projection, selection, selectionArgs, null, null,
            sortOrder);
   }

   /**
    * Of all branches, only the history update sends a change notification; track and bookmark
    * updates change rows silently.
    */
   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      switch (URI_MATCHER.match(uri)) {
         case TRACK:
            return updateTrack(values, selection, selectionArgs);
         case TRACK_LAST:
            // update last track
            return updateTrackWithId(getLastTrackId(), values);
         case TRACK_ID:
            // update track with id
            return updateTrackWithId(getTrackId(uri), values);
         case BOOKMARKS:
            // Only the selection string is used here; any selectionArgs passed to update are not
            // forwarded.
            return updateBookmarks(selection, values);
         case HISTORY:
            return updateHistory(selection, values);
         default:
            throw new IllegalArgumentException(INVALID_URI + uri);
      }
   }

   @Override
   public void shutdown() {
      Log.d(TAG, "Close writeable database: " + writeableDatabase.hashCode());
      writeableDatabase.close();
   }

   /**
    * Orders by id descending and limits to one row, so the cursor holds at most the track with the
    * highest id.
    */
   private Cursor getLastTrack() {
      return writeableDatabase.query(TABLE_TRACKS, null, null, null, null, null, "id DESC", "1");
   }

   /**
    * Reads the first column of the newest track row as an int and returns it as a string; with no
    * tracks the result is "0".
    */
   private String getLastTrackId() {
      Cursor cursor = getLastTrack();
      int id = 0;
      if (cursor.moveToFirst()) {
         id = cursor.getInt(0);
      }
      // Closed here because the cursor never leaves this method.
      cursor.close();
      return String.valueOf(id);
   }

   /**
    * create a new track.
    */
   private Uri createNewTrack(Uri uri, ContentValues values) {
      // The row id returned by insert is ignored; the new track's URI is rebuilt from the highest
      // id instead. For example, if the highest id becomes 42 after the insert, the result is
      // .../track/42.
      writeableDatabase.insert(TABLE_TRACKS, null, values);
      notifyChange(uri);
      return Uri.withAppendedPath(TRACK_URI, "" + getLastTrackId());
   }

   private Uri insertNewGeoposition(Uri uri, ContentValues values, String trackId) {
      // Writes the track id into the caller's ContentValues, overriding any trackid already
      // present.
      values.put(COLUMN_GPS_TRACKID, trackId);
      writeableDatabase.insert(TABLE_GPS, null, values);
      notifyChange(uri);
      // Returns the URI it was given, not a URI for the inserted point.
      return uri;
   }

   private int updateTrack(ContentValues values, String selection, String[] selectionArgs) {
      return writeableDatabase.update(TABLE_TRACKS, values, selection, selectionArgs);
   }

   private int updateTrackWithId(String trackId, ContentValues values) {
      return writeableDatabase.update(TABLE_TRACKS, values, COLUMN_ID + IS,
            new String[] {
               trackId
      });
   }

   private int updateBookmarks(String selection, ContentValues values) {
      return writeableDatabase.update(TABLE_BOOKMARKS, values, selection, null);
   }

   private int updateHistory(String selection, ContentValues values) {
      int i = writeableDatabase.update(TABLE_HISTORY, values, selection, null);
      notifyChange(HISTORY_URI);
      return i;
   }

   /**
    * Returns path segment 1 unchecked: for track/7/geoposition the segments are track, 7,
    * geoposition, so the result is "7". A URI with fewer than two segments would throw from
    * List.get.
    */
   private String getTrackId(Uri uri) {
      List<String> pathSegments = uri.getPathSegments();
      return pathSegments.get(1);
   }

   private Cursor getTrack(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return writeableDatabase.query(TABLE_TRACKS, projection, selection, selectionArgs, null, null,
            sortOrder);
   }

   /**
    * Reuses getTrack with an "id=?" selection, so the caller's own selection is not applied on
    * this path.
    */
   private Cursor getTrackWithId(String trackId, String[] projection, String sortOrder) {
      return getTrack(projection, COLUMN_ID + IS, new String[] {
         trackId
         }, sortOrder);
   }

   private Cursor getGeopositionByTrackId(String trackId, String[] projection, String sortOrder) {
      return writeableDatabase.query(TABLE_GPS,
            projection,
            COLUMN_GPS_TRACKID + IS,
            new String[] {
               trackId
         },
            null,
            null,
            sortOrder);
   }

   /**
    * Deletes only from the tracks table; GPS points of the removed tracks are left in place,
    * unlike deleteTrackById.
    */
   private int deleteTrack(String selection, String[] selectionArgs) {
      int i = writeableDatabase.delete(TABLE_TRACKS, selection, selectionArgs);
      // Passing null makes notifyTrackChanged notify only the collection URI.
      notifyTrackChanged(null);
      return i;
   }

   @Override
   public String getType(Uri uri) {
      return "type";
   }

}
