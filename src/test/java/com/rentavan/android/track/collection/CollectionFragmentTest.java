/*
 * Exercises the collection screen reached from the drawer: its tabs for a guest and for a
 * logged-in user, the bookmarks and their synchronisation with the server, the recorded tracks and
 * the history. Tests log in freshly registered users and write local rows through TrackProvider.
 * openCollection opens the screen, tab finds a tab's fragment among the collection fragment's
 * children, and names reads its list. longPress opens a row's action dialog and picks an entry,
 * and started skips earlier intents to reach the one a click started. serverFavorites asks the
 * server directly, so both sides of a synchronisation can be compared.
 */
package com.rentavan.android.track.collection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.rentavan.android.AppTestSupport;
import com.rentavan.android.AppTestSupport.Answer;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.RentaVanMainDrawerActivity;
import com.rentavan.android.account.AccountActivity;
import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.account.LogoutService;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Favorites;
import com.rentavan.android.domain.Track;
import com.rentavan.android.preference.LoginHashCodeGenerator;
import com.rentavan.android.track.BookmarkService;
import com.rentavan.android.track.RentaVanTrackListAdapter;
import com.rentavan.android.track.TrackDetailsMapActivity;
import com.rentavan.android.track.TrackDetailsTextActivity;
import com.rentavan.android.tracking.RecordedTrack;
import com.rentavan.android.tracking.TrackEditDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static com.rentavan.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collection screen from the drawer: its tabs, bookmarks, recorded tracks and history, against the local
 * replacement of the web services.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionFragmentTest {

    private GPSiesdroidApplication app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.settle();
        app = GPSiesdroidApplication.ref();
    }

    // ---- helpers

    private static int users;

    private static String newUser() throws Exception {
        // Names stay unique across tests and runs: the nanoTime remainder keeps up to eight digits
        // and the counter separates users made in one run, giving for example
        // CollectionFT-12345678-3.
        String name = "CollectionFT-" + System.nanoTime() % 100000000 + "-" + ++users;
        AppTestSupport.registerNewUser(name, "secret1");
        return name;
    }

    private void logIn(String name) throws Exception {
        // Logs in through LoginAccountActivity with the shared password, taking the same path as a
        // user.
        AppTestSupport.logIn(new Intent(app, LoginAccountActivity.class).setAction(LoginAccountActivity.ACTION_LOGIN),
                name, "secret1");
    }

    private static ActivityController<RentaVanMainDrawerActivity> openCollection() {
        // Each call builds a new main activity and switches its content to the collection through
        // the drawer menu; idling lets the fragment transaction and the tabs finish.
        ActivityController<RentaVanMainDrawerActivity> controller = Robolectric.buildActivity(RentaVanMainDrawerActivity.class).setup();
        NavigationView nav = controller.get().findViewById(R.id.navigation_drawer);
        nav.getMenu().performIdentifierAction(R.id.nav_collection, 0);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static List<String> tabTitles(Activity main) {
        TabLayout tabs = main.findViewById(R.id.collection_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static <T extends Fragment> T tab(RentaVanMainDrawerActivity main, Class<T> type) {
        // The collection fragment fills R.id.content and holds its tabs as child fragments, and
        // the first child of the wanted type is returned.
        Fragment collection = main.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment fragment : collection.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static ListView list(RentaVanMainDrawerActivity main, Class<? extends Fragment> type, int id) {
        return tab(main, type).getView().findViewById(id);
    }

    private static List<String> names(ListView list) {
        // Idling first lets pending results reach the adapter; the names come from the adapter,
        // not from the visible child views.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Track) list.getAdapter().getItem(i)).getTrackName());
        }
        return names;
    }

    /** Long-presses the row and picks the given entry of the action dialog. */
    private static void longPress(ListView list, int position, int action) {
        shadowOf(getMainLooper()).idle();
        // Calls the long-click listener directly with the child at that position, using the
        // position as the id as well. It then clicks the dialog entry and runs two seconds of main
        // looper time for the work that entry posts.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, action, action);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The next started activity of the given class; the ones started before it are skipped. */
    private static Intent started(Activity activity, Class<?> type) {
        // Drains started intents until one targets the given class; for Intent.class a chooser is
        // accepted, since it has no component. Intents drained on the way are lost, so calls must
        // follow the order in which activities were started.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))
                && !(type == Intent.class && Intent.ACTION_CHOOSER.equals(intent.getAction())));
        if (intent == null) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        return intent;
    }

    private static List<String> column(ContentResolver resolver, Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // The values are sorted, so callers compare ids in alphabetical order rather than table
        // order.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        Collections.sort(values);
        return values;
    }

    /**
     * Asks the server for the favourites using the login hash of the name and password, then waits
     * for the callback, which stores the sorted file ids. An error fails the test with the HTTP
     * code.
     */
    private List<String> serverFavorites(String name) {
        AtomicReference<List<String>> ids = new AtomicReference<>();
        app.getRemoteService().getUserFavorites(LoginHashCodeGenerator.generateHashValue(name, "secret1"),
                new AsyncTaskCompleteListener<Favorites>() {
                    @Override
                    public void onTaskComplete(Favorites result) {
                        List<String> list = new ArrayList<>();
                        for (Track track : result) {
                            list.add(track.getFileId());
                        }
                        Collections.sort(list);
                        ids.set(list);
                    }

                    @Override
                    public void onTaskError(RentaVanErrorResponse<Favorites> errorResponse) {
                        throw new AssertionError(errorResponse.getHttpErrorCode());
                    }
                });
        try {
            waitFor(() -> ids.get() != null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids.get();
    }

    private static TrackDetailsTextActivity openDetails(String fileId, String name) throws Exception {
        // Waiting for the name means the details have loaded, which the history test relies on
        // when it looks for the opened tracks.
        Intent intent = new Intent(GPSiesdroidApplication.ref(), TrackDetailsTextActivity.class).putExtra("fileId", fileId);
        TrackDetailsTextActivity details = Robolectric.buildActivity(TrackDetailsTextActivity.class, intent).setup().get();
        TextView title = details.findViewById(R.id.track_details_name);
        waitFor(() -> name.equals(title.getText().toString()));
        return details;
    }

    /** A saved recorded track of three points, as the recorder leaves it. */
    private static String insertRecordedTrack(ContentResolver resolver, String name) {
        // The track is marked saved and visible with track type 0. The points go through
        // GEOPOSITION_TRACK_LAST_URI, which is why the track row is inserted first.
        ContentValues track = new ContentValues();
        track.put(TrackProvider.COLUMN_TRACKS_NAME, name);
        track.put(TrackProvider.COLUMN_TRACKS_CREATED_AT, System.currentTimeMillis());
        track.put(TrackProvider.COLUMN_TRACKS_SAVED, "true");
        track.put(TrackProvider.COLUMN_TRACKS_VISIBILITY, 1);
        track.put(TrackProvider.COLUMN_TRACKS_TRACK_TYPES, "0");
        resolver.insert(TrackProvider.TRACK_URI, track);
        for (double[] point : new double[][] {{47.990, 7.850}, {47.995, 7.855}, {48.000, 7.860}}) {
            ContentValues gps = new ContentValues();
            gps.put(TrackProvider.COLUMN_GPS_LAT, point[0]);
            gps.put(TrackProvider.COLUMN_GPS_LONG, point[1]);
            resolver.insert(TrackProvider.GEOPOSITION_TRACK_LAST_URI, gps);
        }
        // Returns the smallest id after a text sort, which is the new track's id when the table
        // held no other track.
        return column(resolver, TrackProvider.TRACK_URI, TrackProvider.COLUMN_ID).get(0);
    }

    // ---- the collection screen

    @Test
    public void guestSeesRecordedAndHistoryTabsAndTheTabsAreRebuiltAfterLoginAndLogout() throws Exception {
        // A guest sees only two tabs and starts on History, at index 1.
        ActivityController<RentaVanMainDrawerActivity> controller = openCollection();
        RentaVanMainDrawerActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(Arrays.asList("Recorded", "History"), tabTitles(main));
        assertEquals(1, pager.getCurrentItem());

        // After logging in, resuming rebuilds the tabs with Bookmarks first and selects it.
        logIn(newUser());
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Bookmarks", "Recorded", "History"), tabTitles(main));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tab(main, BookmarksFragment.class).isResumed());

        Intent account = new Intent(main, AccountActivity.class);
        // Logout runs through AccountActivity's confirm dialog, which starts LogoutService.
        // Robolectric only records started services, so the service is built and run here with the
        // recorded intent.
        AccountActivity accountActivity = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        accountActivity.logout(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent logout = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LogoutService.class, logout).create().startCommand(0, 1);
        // The account screen finishes once the service has logged out; resuming the main activity
        // then drops Bookmarks and returns to History at index 1.
        waitFor(accountActivity::isFinishing);
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Recorded", "History"), tabTitles(main));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tab(main, TrackHistoryTabFragment.class).isResumed());
    }

    // ---- bookmarks

    @Test
    public void favouriteAddedOnDetailsShowsInBookmarksOpensAndIsDeletedOnTheServerToo() throws Exception {
        String name = newUser();
        logIn(name);
        TrackDetailsTextActivity details = openDetails("rbkirchz", "Kirchzarten loop");
        // The favourite added on the details screen must reach the server, which is polled until
        // it holds exactly this file id.
        details.findViewById(R.id.track_details_add_to_favorite_icon).performClick();
        waitFor(() -> serverFavorites(name).equals(Collections.singletonList("rbkirchz")));

        RentaVanMainDrawerActivity main = openCollection().get();
        ListView list = list(main, BookmarksFragment.class, R.id.list_bookmark);
        waitFor(() -> names(list).equals(Collections.singletonList("Kirchzarten loop")));
        // A tap opens the details; the long-press entries are 0 delete, 1 details, 2 map and 3
        // share, and entry 0 is used last because it removes the row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("rbkirchz", started(main, TrackDetailsTextActivity.class).getStringExtra("fileId"));
        longPress(list, 0, 1);
        assertEquals("rbkirchz", started(main, TrackDetailsTextActivity.class).getStringExtra("fileId"));
        longPress(list, 0, 2);
        assertEquals("rbkirchz", started(main, TrackDetailsMapActivity.class).getStringExtra("track_id"));
        longPress(list, 0, 3);
        Intent share = started(main, Intent.class).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(RentaVanRemoteService.RENTAVAN_SHARE_URI + "rbkirchz"));

        // Deleting empties the list at once, then the local table, and the server no longer lists
        // the favourite.
        longPress(list, 0, 0);
        assertEquals(Collections.emptyList(), names(list));
        waitFor(() -> column(app.getContentResolver(), TrackProvider.BOOKMARKS_URI, "fileId").isEmpty());
        assertEquals(Collections.emptyList(), serverFavorites(name));
    }

    /**
     * Showing the bookmarks synchronises both ways: an empty local list takes the server's favourites; then a
     * bookmark not yet uploaded is added on the server, one the server dropped is dropped here, and one deleted
     * here is deleted on the server.
     */
    @Test
    public void showingBookmarksSynchronisesThemWithTheServerBothWays() throws Exception {
        String name = newUser();
        logIn(name);
        String hash = app.getApplicationUser().getAuthenticatedHash();
        ContentResolver resolver = app.getContentResolver();
        // The two favourites are added on the server only, so the local bookmark table starts
        // empty for the first showing.
        for (String fileId : new String[] {"mtbschau", "jgseepark"}) {
            Track track = new Track(fileId);
            track.setFileId(fileId);
            app.getRemoteService().addUserFavorite(track, hash, new AsyncTaskCompleteListener<Favorites>() {
                @Override public void onTaskComplete(Favorites result) {
                }

                @Override public void onTaskError(RentaVanErrorResponse<Favorites> errorResponse) {
                }
            });
        }
        waitFor(() -> serverFavorites(name).size() == 2);
        ActivityController<RentaVanMainDrawerActivity> first = openCollection();
        ListView list = list(first.get(), BookmarksFragment.class, R.id.list_bookmark);
        waitFor(() -> names(list).size() == 2);
        // The first showing copies both favourites into the table and marks both rows as uploaded.
        assertEquals(Arrays.asList("true", "true"), column(resolver, TrackProvider.BOOKMARKS_URI, "bookmarks_uploaded"));
        // The first activity is taken down before the table is changed, so only the next showing
        // synchronises the new state.
        first.pause().stop().destroy();

        // Each row is file id, uploaded, deleted. bkdreisam is local only and not yet uploaded, so
        // it must be added on the server. tkrosskopf counts as uploaded but is not on the server,
        // so it must be dropped here.
        String[][] rows = {{"bkdreisam", "false", "false"}, {"tkrosskopf", "true", "false"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(TrackProvider.COLUMN_BOOKMARKS_FILEID, row[0]);
            values.put(TrackProvider.COLUMN_BOOKMARKS_NAME, row[0]);
            values.put(TrackProvider.COLUMN_BOOKMARKS_CREATED_AT, "2024-01-01 10:00:00");
            values.put(TrackProvider.COLUMN_BOOKMARKS_UPLOADED, row[1]);
            values.put(TrackProvider.COLUMN_BOOKMARKS_DELETED, row[2]);
            resolver.insert(TrackProvider.BOOKMARKS_URI, values);
        }
        Track deleted = new Track("jgseepark");
        deleted.setFileId("jgseepark");
        // jgseepark is flagged deleted locally, so the next showing must remove it from the server
        // and from the table.
        app.getDatabaseService().setBookmarkDeleted(deleted);
        waitFor(() -> column(resolver, TrackProvider.BOOKMARKS_URI, "bookmarks_deleted").contains("true"));

        openCollection();
        List<String> expected = Arrays.asList("bkdreisam", "mtbschau");
        // Both sides end with the same sorted ids: bkdreisam added, mtbschau kept, jgseepark and
        // tkrosskopf gone.
        waitFor(() -> expected.equals(column(resolver, TrackProvider.BOOKMARKS_URI, "fileId")));
        waitFor(() -> expected.equals(serverFavorites(name)));
    }

    /** A server entry without a file id ahead of a row's own entry does not hide that entry from the row. */
    @Test
    public void aServerEntryWithoutFileIdDoesNotStopTheSearchForARowsEntry() throws Exception {
        String name = newUser();
        logIn(name);
        String hash = app.getApplicationUser().getAuthenticatedHash();
        ContentResolver resolver = app.getContentResolver();
        // Each row is file id, deleted. Both tracks are favourites on the server and count as
        // uploaded here, while mtbschau is flagged deleted locally.
        String[][] rows = {{"mtbschau", "true"}, {"jgseepark", "false"}};
        for (String[] row : rows) {
            Track track = new Track(row[0]);
            track.setFileId(row[0]);
            app.getRemoteService().addUserFavorite(track, hash, new Answer<Favorites>());
            ContentValues values = new ContentValues();
            values.put(TrackProvider.COLUMN_BOOKMARKS_FILEID, row[0]);
            values.put(TrackProvider.COLUMN_BOOKMARKS_NAME, row[0]);
            values.put(TrackProvider.COLUMN_BOOKMARKS_CREATED_AT, "2024-01-01 10:00:00");
            values.put(TrackProvider.COLUMN_BOOKMARKS_UPLOADED, "true");
            values.put(TrackProvider.COLUMN_BOOKMARKS_DELETED, row[1]);
            resolver.insert(TrackProvider.BOOKMARKS_URI, values);
        }
        waitFor(() -> serverFavorites(name).size() == 2);
        RentaVanRemoteService remote = app.getRemoteService();
        // The wrapper puts a track without a file id at the head of every favourites answer before
        // handing it on.
        app.setRemoteService(new RentaVanRemoteService("key") {
            @Override
            public void getUserFavorites(String authenticateHash, AsyncTaskCompleteListener<Favorites> observer) {
                super.getUserFavorites(authenticateHash, new AsyncTaskCompleteListener<Favorites>() {
                    @Override public void onTaskComplete(Favorites result) {
                        result.add(0, new Track("without file id"));
                        observer.onTaskComplete(result);
                    }

                    @Override public void onTaskError(RentaVanErrorResponse<Favorites> errorResponse) {
                        observer.onTaskError(errorResponse);
                    }
                });
            }
        });
        // The wrapper is set only while the bookmark service is obtained; serverFavorites below
        // uses the restored service, so its answer has no extra entry.
        BookmarkService bookmarks = app.getBookmarkService();
        app.setRemoteService(remote);

        bookmarks.synchronizeWithServer();
        // mtbschau must be removed from both sides even though the entry without a file id comes
        // first, and jgseepark stays.
        List<String> expected = Collections.singletonList("jgseepark");
        waitFor(() -> expected.equals(serverFavorites(name)));
        waitFor(() -> expected.equals(column(resolver, TrackProvider.BOOKMARKS_URI, "fileId")));
    }

    // ---- recorded tracks

    /** A row the list hands back for another track shows neither the icon nor the chart of the track before. */
    @Test
    public void aReusedRowShowsNoIconOrChartOfItsPreviousTrack() throws Exception {
        // An uploaded recorded track shows a status image, and binding the same row to a local
        // track must clear it.
        RecordedTrack uploaded = new RecordedTrack("Uploaded ride");
        uploaded.setUploaded(true);
        RentaVanTrackListAdapter adapter = new RentaVanTrackListAdapter(app,
                Arrays.<Track>asList(uploaded, new RecordedTrack("Local ride")), R.layout.streamed_tracklist_mytracks);
        ListView parent = new ListView(app);
        View row = adapter.getView(0, null, parent);
        ImageView status = row.findViewById(R.id.track_status_image);
        assertNotNull(status.getDrawable());
        adapter.getView(1, row, parent);
        assertNull(status.getDrawable());

        // A track with a file id gets a height chart; binding the reused row to a track without a
        // file id must leave the chart empty.
        Track charted = new Track("Seepark morning run");
        charted.setFileId("jgseepark");
        adapter = new RentaVanTrackListAdapter(app, Arrays.asList(charted, new Track("No file id")), R.layout.streamed_tracklist_history);
        row = adapter.getView(0, null, parent);
        ImageView chart = row.findViewById(R.id.heightImage);
        assertNotNull(chart.getDrawable());
        adapter.getView(1, row, parent);
        // Pending work is settled first, so a chart still arriving for the earlier track would
        // show before the check.
        AppTestSupport.settle();
        assertNull(chart.getDrawable());
    }


    @Test
    public void recordedTrackUploadsFromItsTabAfterLoggingInAndThenOpensFromTheServer() throws Exception {
        String name = newUser();
        String trackName = "Collection upload " + name;
        // The recorded track exists before any login, so the screen opens for a guest.
        insertRecordedTrack(app.getContentResolver(), trackName);
        ActivityController<RentaVanMainDrawerActivity> controller = openCollection();
        RentaVanMainDrawerActivity main = controller.get();
        ((TabLayout) main.findViewById(R.id.collection_tabs)).getTabAt(0).select();
        // For a guest, the Recorded tab is at index 0.
        ListView list = list(main, RecordedTracksTabFragment.class, R.id.list_track_type);
        waitFor(() -> names(list).equals(Collections.singletonList(trackName)));

        // Upload, entry 3, asks for a login first; confirming starts LoginAccountActivity for a
        // result.
        longPress(list, 0, 3);
        AlertDialog loginDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginAccountActivity.class.getName(), request.intent.getComponent().getClassName());
        // The main activity is stopped while the login screen is in front and restarted before the
        // login result is delivered to it.
        controller.pause().stop();
        int result = shadowOf(AppTestSupport.logIn(request.intent, name, "secret1")).getResultCode();
        controller.restart().start();
        // Delivering the result continues the upload, and the resumed screen now has the Bookmarks
        // tab.
        shadowOf(main).receiveResult(request.intent, result, null);
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Bookmarks", "Recorded", "History"), tabTitles(main));

        // The upload ends with a toast and leaves no dialog showing. It then opens the uploaded
        // track's details with the server's file id, and the local row is marked uploaded.
        waitFor(() -> app.getString(R.string.dialog_on_Upload_track_complete_msg).equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        Intent opened = started(main, TrackDetailsTextActivity.class);
        openDetails(opened.getStringExtra("fileId"), trackName);
        assertEquals(Collections.singletonList("true"), column(app.getContentResolver(), TrackProvider.TRACK_URI, "uploaded"));
    }

    @Test
    public void recordedTrackOpensToEditShowsItsLocalPointsOnTheMapCancelsUploadAndIsDeleted() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        String id = insertRecordedTrack(resolver, "Morning ride");
        RentaVanMainDrawerActivity main = openCollection().get();
        ((TabLayout) main.findViewById(R.id.collection_tabs)).getTabAt(0).select();
        ListView list = list(main, RecordedTracksTabFragment.class, R.id.list_track_type);
        waitFor(() -> names(list).equals(Collections.singletonList("Morning ride")));

        // For a recorded track, the tap and entry 1 both open the editor with the local track id;
        // entry 2 opens the map with the track name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(id, started(main, TrackEditDetailsActivity.class).getStringExtra("trackId"));
        longPress(list, 0, 1);
        assertEquals(id, started(main, TrackEditDetailsActivity.class).getStringExtra("trackId"));
        longPress(list, 0, 2);
        Intent map = started(main, TrackDetailsMapActivity.class);
        assertEquals("Morning ride", map.getStringExtra("track_name"));
        // The map draws the three local points of the inserted track, the last at latitude 48.000.
        TrackDetailsMapActivity mapActivity = Robolectric.buildActivity(TrackDetailsMapActivity.class, map).setup().get();
        waitFor(() -> mapActivity.getMap() != null && !mapActivity.getMap().getPolylines().isEmpty()
                && mapActivity.getMap().getPolylines().get(0).getPoints().size() == 3);
        assertEquals(48.000, mapActivity.getMap().getPolylines().get(0).getPoints().get(2).latitude, 1e-9);

        // Entry 3 asks for login; cancelling the login screen cancels the upload and shows a
        // toast.
        longPress(list, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.dialog_upload_canceled), ShadowToast.getTextOfLatestToast());

        // Entry 0 deletes after confirmation, which removes the track row and its geopositions.
        longPress(list, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.emptyList(), names(list));
        waitFor(() -> column(resolver, TrackProvider.TRACK_URI, "id").isEmpty());
        assertEquals(0, column(resolver, TrackProvider.geopositionsForTrack(Long.parseLong(id)), "id").size());
    }

    // ---- history

    /** The other version's tabs keep their loaders on the activity, which still deliver after a tab is removed. */
    @Test
    public void theOtherVersionsHistoryAndRecordedTabsTakeChangesAfterTheyWereRemoved() {
        // A history row and a recorded track are written before the fragments are attached, so
        // both lists hold one entry.
        ContentValues values = new ContentValues();
        values.put("history_track_name", "Schlossberg walk");
        values.put("history_fileId", "wkschloss");
        values.put("history_created_at", "2024-01-01 10:00:00");
        app.getContentResolver().insert(TrackProvider.HISTORY_URI, values);
        insertRecordedTrack(app.getContentResolver(), "Morning ride");
        // A plain framework Activity hosts the fragments through getFragmentManager, not through
        // the support library.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TrackHistoryFragment history = new TrackHistoryFragment();
        RecordedTracksFragment recorded = new RecordedTracksFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, history).add(android.R.id.content, recorded).commitNow();
        ListView list = history.getView().findViewById(R.id.list_history);
        waitFor(() -> names(list).size() == 1 && names(recorded.getView().findViewById(R.id.list_track_type)).size() == 1);
        // After both fragments are removed, new rows are inserted, and the kept history list must
        // still grow to two.
        host.getFragmentManager().beginTransaction().remove(history).remove(recorded).commitNow();

        insertRecordedTrack(app.getContentResolver(), "Evening ride");
        values.put("history_fileId", "jgseepark");
        app.getContentResolver().insert(TrackProvider.HISTORY_URI, values);
        waitFor(() -> names(list).size() == 2);
    }

    @Test
    public void openedTracksAppearInHistoryNewestFirstAndOpenDetailsMapAndShare() throws Exception {
        // Opening details writes each track into history, and the track opened second must come
        // first.
        openDetails("jgseepark", "Seepark morning run");
        openDetails("wkschloss", "Schlossberg walk");
        RentaVanMainDrawerActivity main = openCollection().get();
        ListView list = list(main, TrackHistoryTabFragment.class, R.id.list_history);
        waitFor(() -> names(list).equals(Arrays.asList("Schlossberg walk", "Seepark morning run")));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = started(main, TrackDetailsTextActivity.class);
        assertEquals("wkschloss", details.getStringExtra("fileId"));
        // The tap passes the application's background resource id along with the file id.
        assertEquals(app.getBackgroundResourceId(), details.getIntExtra("backgroundImg", 0));
        // The history entries are 0 details, 1 map and 2 share; the map gets only the track id,
        // with no name.
        longPress(list, 1, 0);
        assertEquals("jgseepark", started(main, TrackDetailsTextActivity.class).getStringExtra("fileId"));
        longPress(list, 1, 1);
        Intent map = started(main, TrackDetailsMapActivity.class);
        assertEquals("jgseepark", map.getStringExtra("track_id"));
        assertNull(map.getStringExtra("track_name"));
        longPress(list, 1, 2);
        Intent share = started(main, Intent.class).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(RentaVanRemoteService.RENTAVAN_SHARE_URI + "jgseepark"));
        // The share text must name only the long-pressed track, not the one in the row above it.
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT).contains("wkschloss"));
    }
}
