/*
 * Performs one content-resolver write on AsyncTask's background thread for DatabaseService. The
 * action picks insert, update or delete. An insert or update takes its ContentValues from
 * params[0], a delete uses params[0] as its where clause, and an update takes its where clause
 * from the constructor.
 */
package com.rentavan.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class DatabaseWriterTask<T> extends AsyncTask<T, Void, Void> {

	public enum Action {
		INSERT, DELETE, UPDATE, GET
	}

	private final Context context;
	private final Action action;
	/**
	 * Set only by the second constructor and read only by UPDATE; it stays null for the other
	 * actions.
	 */
	private String where;
	private final Uri uri;

	public DatabaseWriterTask(Context context, Uri uri, Action action) {
		this.context = context.getApplicationContext();
		this.action = action;
		this.uri = uri;
	}

	public DatabaseWriterTask(Context context, Uri uri, String where,
			Action action) {
		this.context = context.getApplicationContext();
		this.action = action;
		this.uri = uri;
		this.where = where;
	}

	@Override
	protected Void doInBackground(T... params) {

		// GET falls through to the default case and writes nothing; only params[0] is read, so any
		// further parameters are ignored.
		switch (action) {
		case INSERT:
			context.getContentResolver().insert(uri, (ContentValues)params[0]);
			break;
		case DELETE:
			// A null parameter deletes every row the URI selects.
			if (params[0] == null){
				context.getContentResolver().delete(uri, null, null);
			}
			else {
				context.getContentResolver().delete(uri, params[0].toString(), null);
			}
			break;
		case UPDATE:
			context.getContentResolver()
			.update(uri, (ContentValues)params[0], where, null);
			break;
		default:
			break;
		}

		return null;
	}

}
