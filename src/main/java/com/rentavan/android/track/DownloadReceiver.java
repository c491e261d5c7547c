/*
 * Handles download manager broadcasts for downloads the application has recorded, and when one
 * completes successfully opens the saved file in an app that can view its media type. Downloads
 * missing from the application's reference list are ignored. A completed download's reference is
 * dropped whatever its status.
 */
package com.rentavan.android.track;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.rentavan.android.GPSiesdroidApplication;

import java.io.File;
import java.util.List;

/**
 * Receives DownloadManager Intents and tries to start the related Activity; afterwards
 * the downloadId is not needed anymore.
 *
 */
public class DownloadReceiver extends BroadcastReceiver {

	private final static String TAG = DownloadReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to -1 when the intent carries no download id.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

		GPSiesdroidApplication application = (GPSiesdroidApplication) context.getApplicationContext();

		List<Long> downloadedReferences = application.getDownloadReference();

		Log.v(TAG, "called with extra_download_id: " + downloadId + " // size of downloadedReferences is:" + downloadedReferences.size());

		if (!downloadedReferences.contains(downloadId)) {
			Log.v(TAG, "not our business -> returning fast!");
			return;
		}

		// Other actions for one of our downloads return without touching the reference list.
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {

			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = downloadManager.query(query);
			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			// With no row for the id nothing is opened, but the reference is still removed below.
			if (c.moveToFirst()) {
				int status = c.getInt(columnIndex);
				// there are other options as well, i.e. STATUS_FAILED
				switch (status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					// process download
					String downloadPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

					// The file is only opened when the public downloads directory is readable.
					if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canRead()) {

						File f = new File(Uri.parse(downloadPath).getPath());

						if (f.exists()) {
							try {
								String mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

								Log.v(TAG, String.format("trying to launch file %s w/ Mediatype:%s", f.toString(), mediaType));
								Intent viewTrackIntent = new Intent(Intent.ACTION_VIEW);

								viewTrackIntent.setDataAndType(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))),
										mediaType);
								// Needed because the activity is started from the application
								// context rather than from an activity.
								viewTrackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.getApplicationContext().startActivity(viewTrackIntent);
							} catch (ActivityNotFoundException anfe) {
								Log.e(TAG, "No application registered for handling files of type: " + downloadPath);
							} catch (Exception e) {
								Log.e(TAG, "Couldn't launch Activity", e);
							}
						}
					}

					break;

				default:
					// no successful :(
					break;
				}
			}
			c.close();

			// at this point the file already should have been opened,
			// so forget about the download reference
			application.removeDownloadReference(downloadId);
		}
	}
}
