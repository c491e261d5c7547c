/*
 * Creates and upgrades the SQLite file behind the track data. onCreate builds four tables. The
 * tracks table holds recorded tracks. The gps table holds coordinates linked to a track id. The
 * bookmarks and history tables hold the same track summary fields, with history columns prefixed
 * "history_". Each CREATE statement is assembled by concatenating the shared SQL fragment
 * constants. Any version change goes through onUpgrade, which only applies its changes when the
 * target version equals DB_RELEASE_TWO_ZERO_FOUR.
 */
package com.rentavan.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This is a Helper class for creating a new database.
 *
 */
class TrackDatabase extends SQLiteOpenHelper {
	private static final String TAG = TrackDatabase.class.getSimpleName();

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade acts only when the new version equals DB_RELEASE_TWO_ZERO_FOUR.
	 */
	private static final int DATABASE_VERSION = 44;
	private static final String DATABASE_NAME = "trackingData.db";

	private static final int DB_RELEASE_TWO_ZERO_FOUR = 44;
	
	// static strings for sql statements
	private static final String NOT_NULL = "NOT NULL";
	private static final String DOUBLE = "DOUBLE";
	private static final String BIGINT = "BIGINT";
	private static final String INTEGER = "INTEGER";
	private static final String TEXT = "TEXT";
	private static final String ID_PK_AUTOINCREMENT = "INTEGER primary key autoincrement";
	private static final String END_OF_SQL = ");";
	private static final String CREATE_TABLE = "create table";
	private static final String LOG_CREATE_TABLE = "create new table: ";
	private static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS";

	/**
	 * Booleans are stored as the text "true" or "false", which the service writes with
	 * Boolean.toString and reads with Boolean.parseBoolean.
	 */
	private static final String DEFAULT_FALSE = "DEFAULT 'false'";
	private static final String DEFAULT_ZERO = "DEFAULT '0'";
	private static final String DEFAULT_ONE = "DEFAULT '1'";

	public TrackDatabase(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// Only fresh installs take this path; onUpgrade is not called afterwards, so every table
		// must already have its current columns here.
		createTracksTable(database);
		createGpsTable(database);
		createBookmarksTable(database);
		createHistoryTable(database);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		Log.i(TAG, "upgrade database from version " + oldVersion + " to "
				+ newVersion);

		// The check is on newVersion alone, so any upgrade to 44 runs this block whatever
		// oldVersion is; ALTER TABLE fails if history already has history_status.
		if (newVersion == DB_RELEASE_TWO_ZERO_FOUR) {
			db.execSQL("ALTER TABLE history ADD COLUMN " +
					"history_status" + " INTEGER DEFAULT '1'");
			
			// Dropping and recreating the bookmarks table discards every stored bookmark during
			// this upgrade.
			db.execSQL(DROP_TABLE_IF_EXISTS + " bookmarks");
			createBookmarksTable(db);
		}
	}

	private void createTracksTable(final SQLiteDatabase database) {
		Log.i(TAG, LOG_CREATE_TABLE + "tracks");
		// The six list columns from types to track_road hold comma-separated enum ordinals, and
		// created_at holds epoch milliseconds as BIGINT.
		database.execSQL(CREATE_TABLE + " " + "tracks" + "("
				+ "id" + " " + ID_PK_AUTOINCREMENT
				+ "," + "name" + " " + TEXT + " " + NOT_NULL + " "
				+ "DEFAULT 'My Track'" + "," + "description" + " " + TEXT + " "
				+ "," + "visibility" + " " + TEXT + "  "
				+ DEFAULT_ONE + "," + "types" + " " + TEXT
				+ " " + "," + "attributes" + " " + TEXT
				+ " " + "," + "track_classifications" + " " + TEXT
				+ " " + "," + "track_characteristics" + " " + TEXT
				+ " " + "," + "track_road_bed" + " " + TEXT
				+ " " + "," + "track_road" + " " + TEXT
				+ " " + "," + "saved" + " " + TEXT + " "
				+ DEFAULT_FALSE + "," + "uploaded" + " " + TEXT +
				" " + DEFAULT_FALSE + "," + "length" + " " + TEXT +
				" " + DEFAULT_ZERO + "," + "tracks_trackpoints" + " " +
				INTEGER + " " + DEFAULT_ZERO + "," + "average_speed" + " " +
				TEXT + " " + DEFAULT_ZERO + "," + "pause" + " " +
				BIGINT + "," + "created_at" + " " + BIGINT + " " +
				NOT_NULL + END_OF_SQL);
	}

	private void createGpsTable(final SQLiteDatabase database) {
		Log.i(TAG, LOG_CREATE_TABLE + "gps");
		// Points are linked to a track only through trackid; no foreign key is declared, so the
		// service deletes them with a separate call.
		database.execSQL(CREATE_TABLE + " " + "gps" + "("
				+ "id" + " " + ID_PK_AUTOINCREMENT
				+ "," + "trackid" + " " + INTEGER + " " + NOT_NULL + ","
				+ "latitude" + " " + DOUBLE + " " + NOT_NULL + ","
				+ "longitude" + " " + DOUBLE + " " + NOT_NULL + END_OF_SQL);
	}

	private void createBookmarksTable(final SQLiteDatabase database) {
		Log.i(TAG, LOG_CREATE_TABLE + "bookmarks");
		// bookmark_created_at and fileId are NOT NULL, so inserting a track whose getCreatedAt or
		// getFileId returns null fails.
		database.execSQL(CREATE_TABLE + " " + "bookmarks" + "("
				+ "id" + " "  + ID_PK_AUTOINCREMENT + ","
				+ "track_name" + " " + TEXT
				+ " " + NOT_NULL + "," + "fileId" + " " + TEXT
				+ " " + NOT_NULL + "," + "tracktypes" + " " + TEXT +
				"," + "property" + " " + TEXT + "," +
				"bookmarks_status" + " " + INTEGER + " " + DEFAULT_ONE + "," +
				"user_name" + " " + TEXT + "," +
				"bookmarks_deleted" + " " + TEXT + " " + DEFAULT_FALSE + "," +
				"bookmarks_uploaded" + " " + TEXT + " " + DEFAULT_FALSE + "," +
				"track_length" + " " + DOUBLE + " " +
				DEFAULT_ZERO + "," +
				"bookmark_created_at" + " " + TEXT + " " + NOT_NULL + END_OF_SQL);
	}

	private void createHistoryTable(final SQLiteDatabase database) {
		Log.i(TAG, LOG_CREATE_TABLE + "history");
		// Mirrors the bookmarks columns under history_ names, without the deleted and uploaded
		// flags.
		database.execSQL(CREATE_TABLE + " " + "history" + "("
				+ "id" + " " + ID_PK_AUTOINCREMENT
				+ "," + "history_track_name" + " " + TEXT + " " + NOT_NULL
				+ "," + "history_fileId" + " " + TEXT + " " + NOT_NULL +
				"," + "history_tracktypes" + " " + TEXT +
				"," + "history_property" + " " + TEXT + "," +
				"history_status" + " " + INTEGER + " " + DEFAULT_ONE + "," +
				"history_user_name" + " " + TEXT +
				"," + "history_track_length" + " " + DOUBLE + " " +
				DEFAULT_ZERO + "," +
				"history_created_at" + " " + TEXT +
				" " + NOT_NULL + END_OF_SQL);
	}
}
