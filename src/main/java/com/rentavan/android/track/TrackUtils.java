/*
 * Small stateless helpers for the track screens: building the share intent, reformatting date
 * strings and telling local track ids from server ids.
 */
package com.rentavan.android.track;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.rentavan.android.R;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.domain.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers shared by the track screens.
 */
public final class TrackUtils {

    private TrackUtils() {
    }

    /**
     * Offers the track's name and web map link to the apps that take plain text. A null track
     * (details not loaded yet) shares nothing.
     */
    public static void shareTrack(Track track, Context context) {
        if (track == null) {
            return;
        }
        // The track name is put in quotes, and the link is RENTAVAN_SHARE_URI with the fileId
        // appended, so a track without a fileId shares an incomplete link.
        String shareBody = context.getString(R.string.track_share_msg_body, "\"" + track.getTrackName() + "\"",
                RentaVanRemoteService.RENTAVAN_SHARE_URI + track.getFileId());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The message resource may contain HTML; fromHtml(...).toString() removes the markup, so
        // the receiving app gets plain text.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody).toString());
        // The chooser shows its list of apps every time, even when the user has picked a default
        // app for plain text.
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.dialog_share_title)));
    }

    /**
     * Reformats a date from one SimpleDateFormat pattern to another. The stored dates are written
     * with Locale.US; a null or unparsable date is returned unchanged.
     */
    public static String convertDate(String date, String fromPattern, String toPattern) {
        if (date == null) {
            return null;
        }
        try {
            // Parsing uses Locale.US and formatting uses the device locale, so month and day names
            // in toPattern come out in the user's language.
            return new SimpleDateFormat(toPattern, Locale.getDefault())
                    .format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (ParseException e) {
            // On a parse failure the caller gets back the raw text, so screens show something
            // instead of an error.
            return date;
        }
    }

    /**
     * Recorded tracks have the numeric row id of the local database; server tracks have a fileId
     * with letters.
     */
    public static boolean isInternalTrackId(String trackId) {
        // "42" is internal; "a1b" is not; null and "" are not, because isEmpty is checked first.
        return !TextUtils.isEmpty(trackId) && TextUtils.isDigitsOnly(trackId);
    }
}
