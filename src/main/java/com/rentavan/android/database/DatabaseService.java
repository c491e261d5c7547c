/*
 * Stores and reads the app's bookmarks, browsing history and recorded tracks through the content
 * provider addressed by TrackProvider's URIs. Every insert, update and delete is queued as a
 * DatabaseWriterTask on AsyncTask.SERIAL_EXECUTOR, so writes run one at a time in the order they
 * were issued, off the calling thread. The existence checks and the history size query run
 * synchronously on the caller's thread. Rows are matched by a track's fileId in quoted where
 * clauses. Enum lists are stored as comma-separated ordinals, and booleans as the strings "true"
 * and "false".
 */
package com.rentavan.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.rentavan.android.R;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.tracking.RecordedTrack;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DatabaseService {
    private static final String TAG = DatabaseService.class.getSimpleName();
    
    private final Context context;
    
    /**
     * IS and END wrap an escaped value into a quoted equality, e.g. "fileId" + IS + "a''b" + END
     * gives fileId='a''b'.
     */
    private static final String END = "'";
    private static final String IS = "='";
    /**
     * The trim in addToHistory fires for a track not yet in the history when the cursor can reach
     * zero-based position 51, that is, at 52 or more rows.
     */
    private static final int HISTORY_MAX_ENTRIES = 51;

    public DatabaseService(final Context context) {
        // Holds the application context rather than the caller's, so the service and the tasks it
        // queues do not keep an Activity alive.
        this.context = context.getApplicationContext();
    }
    
    @SuppressWarnings("unchecked")
	public void insert(Uri uri, ContentValues values) {
        final DatabaseWriterTask<ContentValues> databaseTask = 
        	new DatabaseWriterTask<ContentValues>(context, uri, DatabaseWriterTask.Action.INSERT);
        // The serial executor runs queued writes one after another in submission order; later code
        // relies on a delete queued first finishing before a following insert.
        databaseTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, values);
    }
    
    @SuppressWarnings("unchecked")
	private void update(Uri uri, String where, ContentValues values) {
        final DatabaseWriterTask<ContentValues> databaseTask = 
        	new DatabaseWriterTask<ContentValues>(context, uri, where, DatabaseWriterTask.Action.UPDATE);
        databaseTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, values);
    }
    
    @SuppressWarnings("unchecked")
	private void delete(Uri uri, String where) {
        final DatabaseWriterTask<String> databaseTask = 
        	new DatabaseWriterTask<String>(context, uri, DatabaseWriterTask.Action.DELETE);
        // A null where is passed as a single null element, which the task turns into a delete of
        // every row the URI selects.
        databaseTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, where);
    }
    
    /**
     * Add a track to the bookmarks.
     * 
     * @param track track
     */
    public void addTrackToFavorites(Track track) {
        // Returns without writing when a bookmark row with this fileId is already present.
        if (isTrackFavorite(track)) {
            return;
        }
        
        ContentValues contentValues = new ContentValues();
        contentValues.put("track_name", track.getTrackName());
        contentValues.put("bookmark_created_at", track.getCreatedAt());
        contentValues.put("fileId", track.getFileId());
        contentValues.put("track_length", track.getLength());
        contentValues.put("property", track.getProperty());
        contentValues.put("bookmarks_status", track.getStatus());
        // Track types go in as ordinals with a trailing comma, e.g. "0,2,", the same format
        // loadTrackFromCursor parses.
        contentValues.put("tracktypes", buildTrackTypesString(track));
        // The track must carry a user, because getTrackUser() is dereferenced without a check.
        contentValues.put("user_name", track.getTrackUser()
                .getUserName());
        
        insert(TrackProvider.BOOKMARKS_URI, contentValues);
    }
    
    /**
     * Add an uploaded track to the bookmarks.
     * 
     * @param track track
     */
    public void addUploadedTrackToFavorites(Track track) {
        // An existing bookmark only gets its uploaded flag set; its other columns are left as they
        // were.
        if (isTrackFavorite(track)) {
            setBookmarkUploaded(track);
        }
        else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("track_name", track.getTrackName());
            contentValues.put("bookmark_created_at", track.getCreatedAt());
            contentValues.put("fileId", track.getFileId());
            contentValues.put("track_length", track.getLength());
            contentValues.put("property", track.getProperty());
            contentValues.put("bookmarks_status", track.getStatus());
            contentValues.put("tracktypes", buildTrackTypesString(track));
            contentValues.put("user_name", track.getTrackUser().getUserName());
            // Stored as the string "true" to match the column's DEFAULT 'false' text values.
            contentValues.put("bookmarks_uploaded", Boolean.TRUE.toString());
            insert(TrackProvider.BOOKMARKS_URI, contentValues);
        }
    }
    
    public void addToHistory(Track track) {
        // Whether the track was already present is read before anything is queued, because the
        // trim decision below depends on it.
        final boolean inHistory = isTrackInHistory(track);
        if (inHistory) {
            // Queued ahead of the insert, so on the serial executor the old row is removed before
            // the new copy is written, and a revisited track becomes the most recent entry.
            deleteFromHistory(track);
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("history_track_name", track.getTrackName());
        contentValues.put("history_created_at", track.getCreatedAt());
        contentValues.put("history_fileId", track.getFileId());
        contentValues.put("history_track_length", track.getLength());
        contentValues.put("history_property", track.getProperty());
        contentValues.put("history_status", track.getStatus());
        contentValues.put("history_tracktypes", buildTrackTypesString(track));
        contentValues.put("history_user_name", track.getTrackUser().getUserName());
        
        insert(TrackProvider.HISTORY_URI, contentValues);
        
        // This query runs synchronously and may run before the queued insert and delete have been
        // applied; the cursor is used without a null check.
        Cursor cursor = context.getContentResolver().query(TrackProvider.HISTORY_URI,
                null, null, null, null);
        // drop the oldest entry once the history is over its limit; a revisited track adds no row,
        // and if it was the oldest, the trim by its fileId would drop its queued reinsert
        if (!inHistory && cursor.moveToPosition(HISTORY_MAX_ENTRIES)) {
            // The entry removed is the first row the provider returns.
            cursor.moveToFirst();
            // Serves only to carry the fileId into deleteFromHistory, which reads nothing else
            // from the track.
            Track trackToDelete = new Track("");
            trackToDelete.setFileId(cursor.getString(cursor
                    .getColumnIndex("history_fileId")));
            deleteFromHistory(trackToDelete);
        }
        cursor.close();
    }
    
    /**
     * Check if Track is favorite.
     * 
     * @param track track
     * @return true if the track is bookmarked
     */
    public boolean isTrackFavorite(Track track) {
        // Synchronous lookup; true when at least one bookmark row has the same fileId, and false
        // when the provider returns no cursor.
        Cursor cursor = context.getContentResolver().query(TrackProvider.BOOKMARKS_URI,
                null, "fileId" + IS + escapeQuotes(track.getFileId()) + END, null, null);
        
        boolean favorite = false;
        if (cursor != null) {
            favorite = cursor.moveToFirst();
            cursor.close();
        }
        
        return favorite;
    }
    
    /**
     * Delete a track from bookmarks.
     * 
     * @param track track
     */
    public void removeTrackFromFavorites(Track track) {
        // Removes every bookmark row with this fileId, so duplicates are removed as well.
        delete(TrackProvider.BOOKMARKS_URI, "fileId"
                + IS + escapeQuotes(track.getFileId()) + END);
    }
    
    public void deleteFromHistory(Track track) {
        delete(TrackProvider.HISTORY_URI, "history_fileId"
                + IS + escapeQuotes(track.getFileId()) + END);
    }

    /**
     * Marks the bookmark as deleted by setting bookmarks_deleted to "true" instead of removing the
     * row.
     */
    public void setBookmarkDeleted(Track track) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookmarks_deleted", Boolean.TRUE.toString());

        update(TrackProvider.BOOKMARKS_URI, "fileId" +
                IS + escapeQuotes(track.getFileId()) + END, contentValues);
    }
    
    public void deleteRecordedTrack(RecordedTrack track) {
        // Both deletes pass a null where, so each removes everything its URI selects: the track
        // row with this id, and the geopositions of that track.
        delete(Uri.withAppendedPath(TrackProvider.TRACK_URI, track.getId()), null);
        // The id must parse as a long, or a NumberFormatException is thrown before the second
        // delete is queued.
        delete(TrackProvider.geopositionsForTrack(Long.parseLong(track.getId())), null);
    }
    
    /**
     * Builds a RecordedTrack from the cursor's current row of the tracks table; the caller must
     * have positioned the cursor on a row, and the cursor is not moved or closed here.
     */
    public static RecordedTrack loadTrackFromCursor(Cursor cursor,
            Context context) {
        RecordedTrack recTrack = new RecordedTrack(cursor.getString(cursor
                .getColumnIndex("name")));
        recTrack.setDescription(cursor.getString(cursor
                .getColumnIndex("description")));
        recTrack.setId(cursor.getString(cursor
                .getColumnIndex("id")));
        recTrack.setStatus(cursor.getInt(cursor
                .getColumnIndex("visibility")));
        recTrack.setLength(cursor.getDouble(cursor
                .getColumnIndex("length")));
        recTrack.setUploaded(Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndex("uploaded"))));
        recTrack.setSaved(Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndex("saved"))));
        recTrack.setCountTrackpoints(cursor.getInt(cursor
                .getColumnIndex("tracks_trackpoints")));

        // created_at holds epoch milliseconds, which are rendered as text using the app's internal
        // date pattern with a fixed US locale.
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.dateFormatIntern),
                Locale.US);
        
        recTrack.setCreatedAt(formatter.format(new Date(cursor.getLong(cursor
                .getColumnIndex("created_at")))));
        
        String typesString = cursor.getString(cursor
                .getColumnIndex("types"));
        ArrayList<TrackType> types = new ArrayList<TrackType>();
        // Empty or null columns give an empty list; otherwise each comma-separated part is used as
        // an index into values(), e.g. "0,2," splits to ["0","2"] because split drops trailing
        // empty parts, giving the first and third constants.
        if (!TextUtils.isEmpty(typesString)) {
            TrackType trackTypes[] = TrackType.values();
            String parts[] = typesString.split(",");
            for (String part : parts) {
                // Stored ordinals depend on enum declaration order: reordering constants changes
                // what old rows decode to, and a removed constant causes an
                // ArrayIndexOutOfBoundsException.
                types.add(trackTypes[Integer.parseInt(part)]);
            }
        }
        recTrack.setTracktypes(types);
        
        String attributesString = cursor.getString(cursor
                .getColumnIndex("attributes"));
        ArrayList<TrackAttribute> attributes = new ArrayList<TrackAttribute>();
        if (!TextUtils.isEmpty(attributesString)) {
            TrackAttribute trackAttributes[] = TrackAttribute.values();
            String parts[] = attributesString.split(",");
            for (String part : parts) {
                attributes.add(trackAttributes[Integer.parseInt(part)]);
            }
        }
        recTrack.setTrackAttributes(attributes);
        
        String classificationsString = cursor.getString(cursor
                .getColumnIndex("track_classifications"));
        // Classifications, characteristics, road beds and roads below are decoded exactly like the
        // types list, each with its own enum's ordinal order.
        ArrayList<TrackClassification> classifications = new ArrayList<TrackClassification>();
        if (!TextUtils.isEmpty(classificationsString)) {
            TrackClassification trackClassifications[] = TrackClassification.values();
            String parts[] = classificationsString.split(",");
            for (String part : parts) {
                classifications.add(trackClassifications[Integer.parseInt(part)]);
            }
        }
        recTrack.setTrackClassifications(classifications);
        
        String characteristicsString = cursor.getString(cursor
                .getColumnIndex("track_characteristics"));
        ArrayList<TrackCharacter> characteristics = new ArrayList<TrackCharacter>();
        if (!TextUtils.isEmpty(characteristicsString)) {
            TrackCharacter trackCharacteristics[] = TrackCharacter.values();
            String parts[] = characteristicsString.split(",");
            for (String part : parts) {
                characteristics.add(trackCharacteristics[Integer.parseInt(part)]);
            }
        }
        recTrack.setTrackCharacters(characteristics);
        
        String roadbedsString = cursor.getString(cursor
                .getColumnIndex("track_road_bed"));
        ArrayList<TrackRoadbed> roadbeds = new ArrayList<TrackRoadbed>();
        if (!TextUtils.isEmpty(roadbedsString)) {
            TrackRoadbed trackRoadbeds[] = TrackRoadbed.values();
            String parts[] = roadbedsString.split(",");
            for (String part : parts) {
                roadbeds.add(trackRoadbeds[Integer.parseInt(part)]);
            }
        }
        recTrack.setTrackRoadbeds(roadbeds);
        
        String roadsString = cursor.getString(cursor
                .getColumnIndex("track_road"));
        ArrayList<TrackRoad> roads = new ArrayList<TrackRoad>();
        if (!TextUtils.isEmpty(roadsString)) {
            TrackRoad trackRoads[] = TrackRoad.values();
            String parts[] = roadsString.split(",");
            for (String part : parts) {
                roads.add(trackRoads[Integer.parseInt(part)]);
            }
            
        }
        recTrack.setTrackRoads(roads);
        
        return recTrack;
    }
    
    /**
     * Sets bookmarks_uploaded to "true" on every bookmark row with this fileId, leaving the other
     * columns unchanged.
     */
    public void setBookmarkUploaded(Track track) {
        ContentValues cv = new ContentValues();
        cv.put("bookmarks_uploaded", Boolean.TRUE.toString());

        update(TrackProvider.BOOKMARKS_URI, "fileId"
                + IS + escapeQuotes(track.getFileId()) + END, cv);
    }
    
    /**
     * Check if Track is in History.
     * 
     * @param track track
     * @return true if the track is in the history
     */
    public boolean isTrackInHistory(Track track) {
        Cursor cursor = context.getContentResolver().query(TrackProvider.HISTORY_URI,
                null, "history_fileId" + IS + escapeQuotes(track.getFileId()) + END, null, null);
        // True when any history row matches; the cursor is assumed non-null here.
        boolean inHistory = cursor.moveToFirst();
        cursor.close();
        return inHistory;
    }
    
    /**
     * Opens the database file directly through TrackDatabase rather than through the provider, and
     * always closes the helper in the finally block.
     */
    public void dumpDatabaseToFile() {
        TrackDatabase dbHelper = new TrackDatabase(this.context);
        DataXmlExporter exporter = new DataXmlExporter(
                dbHelper.getReadableDatabase());

        try {
            // The export name is the database name followed by a yyMMdd-HHmmssSSS timestamp in the
            // default locale, so each dump gets a distinct name down to the millisecond.
            exporter.export("trackingData.db",
                    "rentavan-trackingData.db-"
                    + new SimpleDateFormat("yyMMdd-HHmmssSSS", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis())));
        } catch (IOException e) {
            // A failed export is only logged; callers get no error signal.
            Log.e(TAG, "Could not export database to file", e);
        } finally {
            dbHelper.close();
        }
    }
    
    private String buildTrackTypesString(Track track) {
        StringBuilder sb = new StringBuilder();
        // An empty types list yields an empty string, which the parser reads back as no types.
        for (TrackType type : track.getTracktypes()) {
            sb.append(type.ordinal());
            sb.append(",");
        }
        return sb.toString();
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
