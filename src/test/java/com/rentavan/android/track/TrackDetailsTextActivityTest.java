/*
 * Opens TrackDetailsTextActivity against the stub server and checks what the details show and
 * where their buttons and menu lead. open, text, click and logIn are package-visible, so the map
 * test reuses them. open builds the activity from a file id and waits for the name to appear.
 * click finds views by their label text and clicks the first match. logIn sets a registered user
 * as the application user. The tests cover the cache written on first load, the history,
 * favourites for a logged-in user, the author's tracks, the web page, share, map and a GPX
 * download completed through its broadcast.
 */
package com.rentavan.android.track;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.track.search.TrackSearchResultListActivity;
import com.rentavan.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.rentavan.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track details: loaded from the server, then from the cache; history, favourite, the user's tracks, download, web
 * page and share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDetailsTextActivityTest {

    private GPSiesdroidApplication app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = GPSiesdroidApplication.ref();
    }

    /** Opens the details of a track as the lists do and waits until they show. */
    static TrackDetailsTextActivity open(String fileId, String name) {
        // The file-id extra is the only input, and name is what track_details_name must show once
        // loading has finished.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDetailsTextActivity.class)
                .putExtra(TrackDetailsTextActivity.EXTRA_FILE_ID, fileId);
        TrackDetailsTextActivity details = Robolectric.buildActivity(TrackDetailsTextActivity.class, intent).setup().get();
        waitFor(() -> name.equals(text(details, R.id.track_details_name)));
        return details;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button that shows the given label. */
    static void click(android.app.Activity activity, int label) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label),
                View.FIND_VIEWS_WITH_TEXT);
        // The test fails if no view shows the label, since get(0) throws on an empty list, and
        // performClick must report that a listener handled the click.
        assertTrue(found.get(0).performClick());
    }

    /** Logs in a new account registered under the given name. */
    static void logIn(String name) throws Exception {
        // The user is built directly rather than through the login screen, and its hash is the one
        // returned by registering the account on the stub server.
        AuthenticatedUser user = new AuthenticatedUser();
        user.setUserName(name);
        user.setAuthenticatedHash(AppTestSupport.registerNewUser(name, "secret-" + name));
        user.setPreferredTrackType(TrackType.JOGGING);
        user.setAuthenticated(true);
        GPSiesdroidApplication.ref().setApplicationUser(user);
    }

    @Test
    public void detailsComeFromTheServerThenFromTheCacheAndEnterTheHistory() {
        TrackDetailsTextActivity details = open("tkkandel", "Kandel ascent from Waldkirch");
        // The user line must contain the author's name from the server, and the two type fields
        // show trekking and walking.
        assertTrue(text(details, R.id.track_details_user_name_track_counts_txt).contains("anna"));
        assertEquals(app.getString(R.string.track_type_trekking), text(details, R.id.track_details_track_types_txt));
        assertEquals(app.getString(R.string.track_type_walking), text(details, R.id.track_details_track_types_txt_2));
        assertEquals("Waldkirch", text(details, R.id.track_details_own_pos_txt));
        // No user is logged in in this test, so the favourite icon is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.track_details_add_to_favorite_icon).getVisibility());
        Track shown = new Track("Kandel ascent from Waldkirch");
        shown.setFileId("tkkandel");
        // The history entry is written asynchronously, hence the wait; the loaded details are
        // cached in a file named after the file id in the cache directory.
        waitFor(() -> app.getDatabaseService().isTrackInHistory(shown));
        assertTrue(new File(app.getCachePath(), "tkkandel").exists());

        Intent again = new Intent(app, TrackDetailsTextActivity.class).putExtra(TrackDetailsTextActivity.EXTRA_FILE_ID, "tkkandel");
        // A second activity for the same file id shows the name right after setup with no wait, so
        // its details come from the cache.
        TrackDetailsTextActivity cached = Robolectric.buildActivity(TrackDetailsTextActivity.class, again).setup().get();
        assertEquals("Kandel ascent from Waldkirch", text(cached, R.id.track_details_name));
        assertEquals(app.getString(R.string.track_type_walking), text(cached, R.id.track_details_track_types_txt_2));
    }

    @Test
    public void aLoggedInUserMarksAndUnmarksTheTrackAsFavourite() throws Exception {
        logIn("DetailsTextTest_fav");
        TrackDetailsTextActivity details = open("wkschloss", "Schlossberg walk");
        // The heart starts unselected; each click flips the drawable at once, while the database
        // lags behind and is polled.
        ImageView heart = details.findViewById(R.id.track_details_add_to_favorite_icon);
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertEquals(R.drawable.gpsiestheme_ic_profile_heart_unselected, shadowOf(heart.getDrawable()).getCreatedFromResId());
        Track track = new Track("Schlossberg walk");
        track.setFileId("wkschloss");

        heart.performClick();
        assertEquals(R.drawable.gpsiestheme_ic_profile_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor(() -> app.getDatabaseService().isTrackFavorite(track));
        heart.performClick();
        assertEquals(R.drawable.gpsiestheme_ic_profile_heart_unselected, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor(() -> !app.getDatabaseService().isTrackFavorite(track));
    }

    @Test
    public void userWebPageShareAndMapLeadOn() {
        // The click goes to the parent of the user icon and opens a track search for the author's
        // user name.
        TrackDetailsTextActivity details = open("mtbschau", "Schauinsland uphill");

        ((View) details.findViewById(R.id.track_details_user_icon).getParent()).performClick();
        Intent userTracks = shadowOf(details).getNextStartedActivity();
        assertEquals(TrackSearchResultListActivity.class.getName(), userTracks.getComponent().getClassName());
        assertTrue(userTracks.getStringExtra("extra_search_url").contains("searchUsername=anna"));

        click(details, R.string.lbl_web_page);
        // The web page button opens the track's map page for this file id.
        assertEquals(Uri.parse("https://m.rentavan.com/map.do?fileId=mtbschau"), shadowOf(details).getNextStartedActivity().getData());

        shadowOf(details).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, and the actual share intent is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("map.do?fileId=mtbschau"));

        shadowOf(details).clickMenuItem(R.id.action_map);
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(TrackDetailsMapActivity.class.getName(), map.getComponent().getClassName());
        // From the text screen, the map gets the whole Track as a parcel rather than a track id.
        assertEquals("mtbschau", ((Track) map.getParcelableExtra(TrackDetailsMapActivity.EXTRA_TRACK)).getFileId());
    }

    @Test
    public void aFinishedDownloadIsOpened() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackDetailsTextActivity details = open("jgseepark", "Seepark morning run");
        click(details, R.string.lbl_download_gpx);

        // The application keeps the ids of its pending downloads, and the first one is the
        // download just queued.
        long id = app.getDownloadReference().get(0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(id);
        // The request must point at the download address for the file id and write to a file named
        // after the track with a .gpx ending.
        assertTrue(shadowOf(request).getUri().toString().startsWith("https://m.rentavan.com/download.do?fileId=jgseepark"));
        Uri file = shadowOf(request).getDestination();
        assertTrue(file.getPath().endsWith("Seepark morning run.gpx"));

        // the system's part: the file arrives, the download ends and its broadcast goes to the app
        try (FileOutputStream out = new FileOutputStream(file.getPath())) {
            out.write("<gpx/>".getBytes("UTF-8"));
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast, after which the app must have opened the file with a view
        // intent and dropped the id from its pending list.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(file, opened.getData());
        assertFalse(app.getDownloadReference().contains(id));
    }
}
