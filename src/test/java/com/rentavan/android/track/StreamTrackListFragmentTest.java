/*
 * Drives the main drawer activity against the stub server, with the device placed at a fixed
 * position, and checks the track list it shows. setUp starts the server, places the device, builds
 * the activity and waits for list rows, so every test begins with a loaded list. The lookup
 * helpers walk only the data rows after the header views and match tracks by file id. listedSeed
 * keeps just one spinner entry's seed ids, so their order can be compared. row and position turn a
 * file id into a view or a list index for clicks. The tests switch the type spinner, use the
 * toolbar menu, and tap or long-press rows.
 */
package com.rentavan.android.track;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.R;
import com.rentavan.android.RentaVanMainDrawerActivity;
import com.rentavan.android.domain.Track;
import com.rentavan.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rentavan.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Discover: the recommended tracks near the device in the main screen, its type spinner, menu and rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTrackListFragmentTest {

    /** The public seed tracks of each spinner entry (biking, MTB, racing bike, jogging, trekking), nearest first. */
    private static final List<List<String>> SEED_BY_SPINNER = Arrays.asList(
            Arrays.asList("bkdreisam", "bktuniberg"),
            Arrays.asList("mtbschau"),
            Arrays.asList("rbschauins", "rbkirchz"),
            Arrays.asList("jgseepark", "jgdreisam"),
            Arrays.asList("tkrosskopf", "tkkandel"));

    private RentaVanMainDrawerActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Server and device position are set before the activity is built, since the wait below
        // expects the list built from them to fill by itself.
        StubServer.start();
        AppTestSupport.placeDevice(48.0040, 7.8170);
        activity = Robolectric.buildActivity(RentaVanMainDrawerActivity.class).setup().get();
        list = activity.findViewById(R.id.tracklist_view);
        // The count includes the header views, so waiting for more than one entry means track rows
        // have arrived beyond the first position.
        waitFor(() -> list.getCount() > 1);
    }

    /** The fileIds of the listed tracks that are seed tracks of the given spinner entry, in list order. */
    private List<String> listedSeed(int spinnerPosition) {
        // Starting after the header views keeps getItemAtPosition on Track rows only. Tracks of
        // other types and non-seed ids are skipped, so list order is kept: for entry 0 with both
        // listed, the result is bkdreisam then bktuniberg.
        List<String> ids = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            String id = ((Track) list.getItemAtPosition(i)).getFileId();
            if (SEED_BY_SPINNER.get(spinnerPosition).contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Asks the adapter for a row view of the first track with that file id, passing no view to
     * reuse, and fails the test when the id is not listed.
     */
    private View row(String fileId) {
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (((Track) list.getItemAtPosition(i)).getFileId().equals(fileId)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(fileId + " not listed");
    }

    /**
     * The returned index counts the header views, which is the position that performItemClick and
     * the long-click listener take.
     */
    private int position(String fileId) {
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (((Track) list.getItemAtPosition(i)).getFileId().equals(fileId)) {
                return i;
            }
        }
        throw new AssertionError(fileId + " not listed");
    }

    @Test
    public void eachTypeListsItsSeedTracksNearestFirstAndATapShowsTheDetails() {
        // The type chooser is found in the view at adapter position 0; changing its selection
        // makes the list load that type's tracks.
        Spinner types = (Spinner) list.getAdapter().getView(0, null, list).findViewById(R.id.preferred_track_type_chooser);
        // Entry 0 comes last so the list ends on the biking tracks, which hold bkdreisam for the
        // tap below.
        for (int spinnerPosition : new int[] {1, 2, 3, 4, 0}) {
            types.setSelection(spinnerPosition);
            final int p = spinnerPosition;
            // Only the relative order of the seed ids is compared, so other nearby tracks may sit
            // between them.
            waitFor(() -> listedSeed(p).equals(SEED_BY_SPINNER.get(p)));
        }

        // The tap must start TrackDetailsTextActivity, which is then built from that same intent
        // and must show the name the server holds for bkdreisam.
        shadowOf(list).performItemClick(position("bkdreisam"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDetailsTextActivity.class.getName(), details.getComponent().getClassName());
        TrackDetailsTextActivity shown = Robolectric.buildActivity(TrackDetailsTextActivity.class, details).setup().get();
        waitFor(() -> "Dreisam river path".equals(
                ((TextView) shown.findViewById(R.id.track_details_name)).getText().toString()));
    }

    @Test
    public void menuOffersLocateFromTheKeptListAndReloadFromTheServer() {
        // Idling the main looper lets the toolbar menu be built before its items are looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_locate));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_reload));
        View progress = activity.findViewById(R.id.progress_dialog);

        // Reload shows the progress view at once and hides it when the server answer is in, and
        // the list still has rows afterwards.
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertTrue(list.getCount() > 1);

        // Locate works on the list already held, so the progress view stays invisible and the rows
        // remain.
        shadowOf(activity).clickMenuItem(R.id.action_locate);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(list.getCount() > 1);
    }

    @Test
    public void longPressOffersDetailsMapAndShare() {
        Spinner types = (Spinner) list.getAdapter().getView(0, null, list).findViewById(R.id.preferred_track_type_chooser);
        // Entry 3 lists the jogging seed tracks, which include jgseepark.
        types.setSelection(3);
        waitFor(() -> listedSeed(3).equals(SEED_BY_SPINNER.get(3)));
        String[] expected = {TrackDetailsTextActivity.class.getName(), TrackDetailsMapActivity.class.getName(),
                Intent.ACTION_CHOOSER};
        // Each pass long-presses the row again, because picking an entry closes the dialog; which
        // is the dialog entry: 0 text details, 1 map, 2 share.
        for (int which = 0; which < 3; which++) {
            int p = position("jgseepark");
            list.getOnItemLongClickListener().onItemLongClick(list, row("jgseepark"), p, p);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Seepark morning run",
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            shadowOf(dialog.getListView()).performItemClick(which);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The first two entries start an activity by class, while share starts a chooser, so
            // its action is compared instead.
            assertEquals(expected[which], which < 2 ? started.getComponent().getClassName() : started.getAction());
            if (which == 0) {
                assertEquals("jgseepark", started.getStringExtra(TrackDetailsTextActivity.EXTRA_FILE_ID));
            } else if (which == 1) {
                assertEquals("jgseepark", started.getStringExtra(TrackDetailsMapActivity.EXTRA_TRACK_ID));
            } else {
                // The shared text lies in the intent wrapped by the chooser and must hold the
                // quoted track name and the map page link for the file id.
                String text = ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
                assertTrue(text, text.contains("\"Seepark morning run\"") && text.contains("map.do?fileId=jgseepark"));
            }
        }
    }
}
