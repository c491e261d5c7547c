/*
 * Drives the track edit screen that a stopped recording opens, end to end in Robolectric. Each
 * test first records a short walk with RecordTrackTest's helpers and takes the resulting edit
 * intent. The tests then work the screen through tagged views, menu items and dialogs, and read
 * the outcome back through the app's track provider or the remote service. The helpers here find
 * views by the enum tag they carry and confirm the latest alert dialog. RecordTrackTest's static
 * app field must be set by device() before any helper runs.
 */
package com.rentavan.android.tracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;
import com.rentavan.android.account.LoginAccountActivity;
import com.rentavan.android.database.TrackProvider;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.track.TrackDetailsMapActivity;
import com.rentavan.android.track.TrackDetailsTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.rentavan.android.tracking.RecordTrackTest.WALK;
import static com.rentavan.android.tracking.RecordTrackTest.app;
import static com.rentavan.android.tracking.RecordTrackTest.idle;
import static com.rentavan.android.tracking.RecordTrackTest.lastTrack;
import static com.rentavan.android.tracking.RecordTrackTest.recordWalk;
import static com.rentavan.android.tracking.RecordTrackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screen a recording stops into (TrackEditDetailsActivity): editing, saving when left, map and delete, and
 * the upload to the server with its checks and login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordTrackTest.WalkGeocoder.class, RecordTrackTest.Satellites.class})
public class EditTrackTest {

    // User name that the upload test registers on the StubServer and logs in with. The track read
    // back from the server must name this same user.
    private static final String UPLOADER = "EditTrackTest_upload";

    @Before
    public void setUp() throws Exception {
        // Reuses the recording setup so that the server, location permission, GPS and satellites
        // are ready, and so that the statically imported app field points at this test's
        // application.
        RecordTrackTest.device();
    }

    // The choice buttons are found by the enum constant set as their tag, not by id. If no view
    // carries the tag, findViewWithTag returns null and the click throws.
    static void click(Activity activity, Object tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    // Casts to CompoundButton, so it serves check boxes and radio buttons alike; any other view
    // with that tag fails the cast.
    static boolean checked(Activity activity, Object tag) {
        return ((CompoundButton) activity.getWindow().getDecorView().findViewWithTag(tag)).isChecked();
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    // The latest dialog must be an androidx AlertDialog. Idling afterwards lets work the positive
    // button posted to the main looper run before the test checks its effects.
    static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theRecordedTrackIsEditedSavedWhenLeftShownOnTheMapAndDeleted() throws Exception {
        // Three points with an empty house number, so the name taken from the address is the
        // street alone, as the next assertion expects.
        Intent edit = recordWalk(3, "Schlossbergring", "");
        ActivityController<TrackEditDetailsActivity> screen = Robolectric.buildActivity(TrackEditDetailsActivity.class, edit).setup();
        TrackEditDetailsActivity editor = screen.get();
        idle();
        assertEquals("Schlossbergring", text(editor, R.id.edit_route_name));
        // Id of the newest row, read before any edit; the map intent must carry it, and the screen
        // is later reopened with it.
        String id = lastTrack(app).getAsString("id");

        // Padded with spaces to show that the map intent and the saved row get the trimmed name
        // while the field keeps what was typed.
        setText(editor, R.id.edit_route_name, "  Castle hill  ");
        setText(editor, R.id.edit_route_desc, "Up the steps");
        // Choosing this radio button stores visibility 3, which is checked after the screen is
        // left.
        editor.findViewById(R.id.visible_for_me).performClick();
        click(editor, TrackType.JOGGING);
        // The properties label expands the attribute section; its toggles are clicked only after
        // it shows. The official label does the same for the classifications.
        editor.findViewById(R.id.track_properties_lbl).performClick();
        assertTrue(editor.findViewById(R.id.track_search_properties).isShown());
        click(editor, TrackAttribute.ILLUMINATED);
        editor.findViewById(R.id.track_official_lbl).performClick();
        click(editor, TrackClassification.PILGRIMAGE_ROUTE);

        // the map of the track under the name as typed
        shadowOf(editor).clickMenuItem(R.id.action_map);
        Intent map = shadowOf(editor).getNextStartedActivity();
        assertEquals(TrackDetailsMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(id, map.getStringExtra("track_id"));
        assertEquals("Castle hill", map.getStringExtra("track_name"));
        // A full stop-and-restart cycle leaves the typed text untouched, so the field is not
        // refilled from the trimmed row.
        screen.pause().stop().restart().start().resume();
        assertEquals("  Castle hill  ", text(editor, R.id.edit_route_name));

        // leaving saves; the track opened from the list by its id shows it all again
        screen.pause();
        // Types and attributes are stored as enum ordinals written out as a string; with one
        // choice each, the column holds just that ordinal.
        ContentValues saved = lastTrack(app);
        assertEquals("Castle hill", saved.getAsString("name"));
        assertEquals("Up the steps", saved.getAsString("description"));
        assertEquals(Integer.valueOf(3), saved.getAsInteger("visibility"));
        assertEquals(String.valueOf(TrackType.JOGGING.ordinal()), saved.getAsString("types"));
        assertEquals(String.valueOf(TrackAttribute.ILLUMINATED.ordinal()), saved.getAsString("attributes"));

        // Opened with EXTRA_TRACKID alone, as from the track list, so every value shown next must
        // come from the stored row.
        ActivityController<TrackEditDetailsActivity> reopened = Robolectric.buildActivity(TrackEditDetailsActivity.class,
                new Intent(app, TrackEditDetailsActivity.class).putExtra(TrackEditDetailsActivity.EXTRA_TRACKID, id)).setup();
        TrackEditDetailsActivity again = reopened.get();
        idle();
        assertEquals("Castle hill", text(again, R.id.edit_route_name));
        assertEquals("Up the steps", text(again, R.id.edit_route_desc));
        assertTrue(((RadioButton) again.findViewById(R.id.visible_for_me)).isChecked());
        assertTrue(checked(again, TrackType.JOGGING));
        assertFalse(checked(again, TrackType.TREKKING));
        assertTrue(checked(again, TrackAttribute.ILLUMINATED));
        assertTrue(checked(again, TrackClassification.PILGRIMAGE_ROUTE));
        click(again, TrackAttribute.ILLUMINATED); // unchecked, it is cleared when left
        reopened.pause();
        // With no attribute left checked, the column becomes an empty string rather than staying
        // at its old value.
        assertEquals("", lastTrack(app).getAsString("attributes"));

        // delete, after the question
        shadowOf(again).clickMenuItem(R.id.action_delete);
        // The menu item only asks first; the screen finishes only after the question is confirmed.
        assertFalse(again.isFinishing());
        clickYes();
        assertTrue(again.isFinishing());
        // The delete runs as a tracking action on the serial executor, so it must finish before
        // the provider is queried. Both the track row and its points must be gone.
        RecordTrackTest.trackingActionsDone();
        try (android.database.Cursor c = app.getContentResolver().query(TrackProvider.TRACK_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(RecordTrackTest.storedPoints(app).isEmpty());
    }

    @Test
    public void aTrackDeletedOnTheScreenOfTheNewestLeavesTheOlderOneAsItWas() throws Exception {
        // An older row is inserted before the recording, so the recorded track becomes the newest
        // and is the one the delete targets.
        ContentValues older = new ContentValues();
        older.put("name", "Rempart");
        older.put("created_at", System.currentTimeMillis());
        app.getContentResolver().insert(TrackProvider.TRACK_URI, older);
        ActivityController<TrackEditDetailsActivity> screen = Robolectric.buildActivity(TrackEditDetailsActivity.class,
                recordWalk(2, "Schlossbergring", "")).setup();
        idle();

        shadowOf(screen.get()).clickMenuItem(R.id.action_delete);
        clickYes();
        RecordTrackTest.trackingActionsDone();
        screen.pause();
        // Only the screen's own track was removed; the newest row is now the older one, with its
        // name unchanged.
        assertEquals("Rempart", lastTrack(app).getAsString("name"));
    }

    @Test
    public void theRecordedWalkIsUploadedAfterTheLoginAndFoundOnTheServer() throws Exception {
        // A fresh account exists on the server, but the app is still a guest, so the first upload
        // must ask for a login.
        AppTestSupport.registerNewUser(UPLOADER, "upload-secret");
        // The whole walk with a house number, so the track is named street then number, which the
        // server copy must carry.
        Intent edit = recordWalk(WALK.length, "Kaiser-Joseph-Strasse", "12");
        TrackEditDetailsActivity editor = Robolectric.buildActivity(TrackEditDetailsActivity.class, edit).setup().get();
        idle();
        // A type is chosen first, because an upload without one stops at its first check (see
        // anUploadNeedsANetworkANameAndAType).
        click(editor, TrackType.JOGGING);

        // a guest is asked to log in; logged in, the upload runs again
        shadowOf(editor).clickMenuItem(R.id.action_save_upload);
        assertEquals(app.getString(R.string.dialog_not_logged_in_msg), RecordTrackTest.dialogMessage());
        clickYes();
        // Confirming the login question starts the login screen with action "login". The test
        // fills that screen in through AppTestSupport.
        Intent login = shadowOf(editor).getNextStartedActivity();
        assertEquals("login", login.getAction());
        LoginAccountActivity loggedIn = AppTestSupport.logIn(login, UPLOADER, "upload-secret");
        assertEquals(Activity.RESULT_OK, shadowOf(loggedIn).getResultCode());
        // Hands the OK result to the editor as if the login screen had returned. This is what
        // starts the upload again.
        shadowOf(editor).receiveResult(login, Activity.RESULT_OK, null);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_progress_uploading_track),
                shadowOf(progress).getMessage().toString());
        // The upload runs in the background. The details screen being started marks its end, after
        // which the progress dialog must stand at 100 and be dismissed.
        AppTestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.dialog_on_Upload_track_complete_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("true", lastTrack(app).getAsString("uploaded"));

        // the track on the server: the walk, by the user, opened in the details
        Intent details = shadowOf(editor).getNextStartedActivity();
        assertEquals(TrackDetailsTextActivity.class.getName(), details.getComponent().getClassName());
        AppTestSupport.Answer<Track> answer = new AppTestSupport.Answer<>();
        // The server id travels in the details intent as fileId. Answer collects the service
        // callback, and await blocks until it arrives.
        GPSiesdroidApplication.ref().getRemoteService().getTrackDetails(details.getStringExtra("fileId"), answer);
        Track uploaded = answer.await().result;
        assertEquals("Kaiser-Joseph-Strasse 12", uploaded.getTrackName());
        assertEquals(UPLOADER, uploaded.getTrackUser().getUserName());
        assertEquals(WALK.length, uploaded.getCountTrackpoints());
        // The server length is in km and is compared with the walk's metres divided by 1000,
        // within 5 m.
        assertEquals(RecordTrackTest.walkMeters(WALK.length) / 1000, uploaded.getLength(), 0.005);
        assertEquals(Collections.singletonList(TrackType.JOGGING), uploaded.getTracktypes());
    }

    @Test
    public void anUploadNeedsANetworkANameAndAType() throws Exception {
        AppTestSupport.registerNewUser("EditTrackTest_checks", "checks-secret");
        Intent edit = recordWalk(2, "Rempartstrasse", "");
        // Logged in before the screen opens, so the checks below, not the login, decide each
        // refusal.
        AppTestSupport.logIn(new Intent(app, LoginAccountActivity.class), "EditTrackTest_checks", "checks-secret");
        TrackEditDetailsActivity editor = Robolectric.buildActivity(TrackEditDetailsActivity.class, edit).setup().get();
        idle();

        shadowOf(editor).clickMenuItem(R.id.action_save_upload);
        // With no type chosen the upload stops at the first check, before the name is looked at.
        assertEquals(app.getString(R.string.error_select_tracktype), ShadowToast.getTextOfLatestToast());
        click(editor, TrackType.WALKING);
        // A name of only a space counts as missing, so the name is checked after trimming.
        setText(editor, R.id.edit_route_name, " ");
        shadowOf(editor).clickMenuItem(R.id.action_save_upload);
        assertEquals(app.getString(R.string.error_enter_route_name), ShadowToast.getTextOfLatestToast());
        setText(editor, R.id.edit_route_name, "Rempart");
        // Every network the connectivity manager reports is marked disconnected, so no network is
        // left for the check to find.
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(editor).clickMenuItem(R.id.action_save_upload);
        assertEquals(app.getString(R.string.check_connection), ShadowToast.getTextOfLatestToast());
        // A refused upload starts no screen, yet the row already holds the typed name.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals("Rempart", lastTrack(app).getAsString("name"));
    }
}
