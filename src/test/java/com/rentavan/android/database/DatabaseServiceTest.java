/*
 * Queues DatabaseService writes and reads the resulting rows back through the content resolver.
 * flush is called after the writes so the assertions see finished work. Some tests insert rows
 * straight through the resolver to set up state the service only reads or deletes. One test blocks
 * the executor on purpose, so that the service reads the history count while its own writes are
 * still pending. Another parses the XML dump file to check table names, column names and cell
 * text.
 */
package com.rentavan.android.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.domain.TrackUser;
import com.rentavan.android.tracking.RecordedTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.rentavan.android.database.TrackProviderTest.column;
import static com.rentavan.android.database.TrackProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's DatabaseService (writes queued on AsyncTask.SERIAL_EXECUTOR) over the manifest's TrackProvider:
 * bookmarks, history and its cap, recorded tracks, and the XML dump of the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {

    /**
     * The service and the resolver come from the same application, so rows the service writes are
     * visible to resolver queries.
     */
    private final GPSiesdroidApplication app = (GPSiesdroidApplication) RuntimeEnvironment.getApplication();
    private final DatabaseService service = app.getDatabaseService();
    private final ContentResolver resolver = app.getContentResolver();

    /** Waits until the writes queued so far on the serial executor have run. */
    private static void flush() throws InterruptedException {
        // Because the serial executor runs tasks in submission order, the latch is counted down
        // only after every write queued before it. The 10-second timeout fails the test instead of
        // letting it hang.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Gives each track a fixed creation time and user, and copies the types into a mutable
     * ArrayList.
     */
    private static Track track(String fileId, TrackType... types) {
        Track track = new Track("Track " + fileId);
        track.setFileId(fileId);
        track.setCreatedAt("2015-06-01 10:20:30");
        TrackUser user = new TrackUser();
        user.setUserName("anna");
        track.setTrackUser(user);
        track.setTracktypes(new ArrayList<TrackType>(Arrays.asList(types)));
        return track;
    }

    private List<String> bookmarks(String column) {
        // Sorted by id, so the rows come back in insertion order.
        return column(resolver.query(TrackProvider.BOOKMARKS_URI, null, null, null, "id"), column);
    }

    @Test
    public void bookmarksKeepOneRowPerFileId() throws Exception {
        // The apostrophe in the file id must survive both insert and lookup. Adding the same track
        // twice must still leave a single row.
        Track quoted = track("fra'quote", TrackType.BIKING, TrackType.JOGGING);
        service.addTrackToFavorites(quoted);
        service.addTrackToFavorites(quoted);
        flush();
        assertTrue(service.isTrackFavorite(quoted));
        assertFalse(service.isTrackFavorite(track("fraother")));
        assertEquals(Arrays.asList("fra'quote"), bookmarks("fileId"));
        // Types are stored as codes, each followed by a comma: BIKING and JOGGING give "4,2,".
        assertEquals(Arrays.asList("4,2,"), bookmarks("tracktypes"));
        assertEquals(Arrays.asList("anna"), bookmarks("user_name"));

        // The existing row keeps its deleted flag while uploaded becomes true, and franew gets a
        // new row with only uploaded set. Both flags are stored as the strings true and false.
        service.setBookmarkDeleted(quoted);
        service.addUploadedTrackToFavorites(quoted);
        service.addUploadedTrackToFavorites(track("franew"));
        flush();
        assertEquals(Arrays.asList("fra'quote", "franew"), bookmarks("fileId"));
        assertEquals(Arrays.asList("true", "true"), bookmarks("bookmarks_uploaded"));
        assertEquals(Arrays.asList("true", "false"), bookmarks("bookmarks_deleted"));

        // Removing a favorite deletes its row outright, unlike setBookmarkDeleted, which only
        // flags it.
        service.removeTrackFromFavorites(quoted);
        flush();
        assertEquals(Arrays.asList("franew"), bookmarks("fileId"));
    }

    @Test
    public void historyMovesARevisitedTrackToTheTopAndDropsTheOldest() throws Exception {
        // Each visit is flushed before the next, so every addToHistory reads the history as the
        // previous one left it.
        service.addToHistory(track("fraone"));
        flush();
        service.addToHistory(track("fratwo"));
        flush();
        // Revisiting fraone gives it a new, higher id, so with id desc it comes before fratwo.
        service.addToHistory(track("fraone"));
        flush();
        assertTrue(service.isTrackInHistory(track("fratwo")));
        assertEquals(Arrays.asList("fraone", "fratwo"),
                column(resolver.query(TrackProvider.HISTORY_URI, null, null, null, "id desc"), "history_fileId"));

        service.deleteFromHistory(track("fraone"));
        service.deleteFromHistory(track("fratwo"));
        // Clearing the two rows first means the history holds only these 55 visits, numbered 100
        // to 154.
        for (int i = 0; i < 55; i++) {
            service.addToHistory(track("fra" + (100 + i)));
            flush();
        }
        List<String> kept = column(resolver.query(TrackProvider.HISTORY_URI, null, null, null, "id"), "history_fileId");
        // the count is read while this visit's insert may still be queued, so 51 or 52 rows stay
        assertTrue(kept.size() + " rows", kept.size() == 51 || kept.size() == 52);
        // Skipping fra103 is needed because whether it survives depends on the 51-or-52 race.
        // fra100 to fra102 must always be gone, and every later id must stay.
        for (int i = 0; i < 55; i++) {
            if (i != 3) {
                assertEquals("fra" + (100 + i), i > 3, kept.contains("fra" + (100 + i)));
            }
        }
    }

    @Test
    public void revisitingTheOldestTrackOfAFullHistoryKeepsIt() throws Exception {
        // Inserts 52 rows straight through the resolver, bypassing the service, so the history is
        // already full before the visit.
        for (int i = 0; i < 52; i++) {
            resolver.insert(TrackProvider.HISTORY_URI, values("history_track_name", "T", "history_fileId", "fra" + i,
                    "history_created_at", "2015-06-01 10:20:30"));
        }
        // the visit's writes wait in the queue while it reads the count, as they may on a device
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the serial executor until hold is released, so the writes that addToHistory
        // queues cannot run while it reads the count.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            service.addToHistory(track("fra0"));
        } finally {
            // Releasing in finally frees the executor even if addToHistory throws, so later queued
            // work is not stuck.
            hold.countDown();
        }
        flush();
        assertTrue(service.isTrackInHistory(track("fra0")));
        // Revisiting the oldest row must neither drop the track itself nor change the row count.
        assertEquals(52, resolver.query(TrackProvider.HISTORY_URI, null, null, null, null).getCount());
    }

    @Test
    public void recordedTrackLoadsFromItsRowAndDeletesWithItsPoints() throws Exception {
        // Epoch milliseconds. The check below formats them with the default time zone, so the
        // expected text does not depend on where the test runs.
        long created = 1433154030000L;
        // The stored codes decode as follows: types "4,2," to BIKING and JOGGING, attributes "0,4"
        // to SIGNPOSTED and LONELY. visibility is read back by getStatus.
        Uri first = resolver.insert(TrackProvider.TRACK_URI, values("name", "Morning ride", "description", "hills",
                "visibility", 3, "types", "4,2,", "attributes", "0,4", "saved", "true", "length", 12.5,
                "tracks_trackpoints", 321, "created_at", created));
        // A second track with no points of its own, to show that deletion stays within the first
        // track.
        Uri other = resolver.insert(TrackProvider.TRACK_URI, values("created_at", created));
        long firstId = Long.parseLong(first.getLastPathSegment());
        resolver.insert(TrackProvider.geopositionsForTrack(firstId), values("latitude", 48.0, "longitude", 7.8));
        // This point goes in through the last-track URI; the assertions at the end show it
        // outlives the first track's deletion.
        resolver.insert(TrackProvider.GEOPOSITION_TRACK_LAST_URI, values("latitude", 47.9, "longitude", 7.7));

        Cursor cursor = resolver.query(first, null, null, null, null);
        cursor.moveToFirst();
        // loadTrackFromCursor reads the current row, so the cursor has to be moved to the first
        // row before the call.
        RecordedTrack track = DatabaseService.loadTrackFromCursor(cursor, app);
        cursor.close();
        // The id is the string form of the row id taken from the insert Uri.
        assertEquals("" + firstId, track.getId());
        assertEquals("Morning ride", track.getTrackName());
        assertEquals("hills", track.getDescription());
        assertEquals(3, track.getStatus());
        assertEquals(12.5, track.getLength(), 0);
        assertEquals(321, track.getCountTrackpoints());
        assertTrue(track.isSaved());
        assertFalse(track.isUploaded());
        assertEquals(Arrays.asList(TrackType.BIKING, TrackType.JOGGING), track.getTracktypes());
        assertEquals(Arrays.asList(TrackAttribute.SIGNPOSTED, TrackAttribute.LONELY), track.getTrackAttributes());
        // A track with no roads stored gets an empty list, not null.
        assertEquals(Collections.emptyList(), track.getTrackRoads());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(created)), track.getCreatedAt());

        // One queued delete removes both the track row and its geopositions.
        service.deleteRecordedTrack(track);
        flush();
        assertEquals(0, resolver.query(first, null, null, null, null).getCount());
        assertEquals(0, resolver.query(TrackProvider.geopositionsForTrack(firstId), null, null, null, null).getCount());
        assertEquals(1, resolver.query(other, null, null, null, null).getCount());
        assertEquals(1, resolver.query(TrackProvider.GEOPOSITION_TRACK_LAST_URI, null, null, null, null).getCount());
    }

    @Test
    public void dumpWritesEveryTableAsXmlBesideTheDatabase() throws Exception {
        // The ampersand must be escaped in the XML, and the parser reads it back as the raw text.
        resolver.insert(TrackProvider.TRACK_URI, values("name", "Rhine & Dreisam", "created_at", 1000));
        service.addTrackToFavorites(track("fradump", TrackType.WALKING));
        flush();

        service.dumpDatabaseToFile();
        // The dump is written next to trackingData.db. The name filter picks out dump files, and
        // exactly one is expected.
        File[] dumps = app.getDatabasePath("trackingData.db").getParentFile()
                .listFiles((dir, name) -> name.startsWith("rentavan-trackingData.db-") && name.endsWith(".xml"));
        assertEquals(1, dumps.length);
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dumps[0]);
        // The root element's name attribute is the database file name. Inside it, table elements
        // hold col elements whose text is the cell value.
        assertEquals("trackingData.db", xml.getDocumentElement().getAttribute("name"));
        List<String> tables = new ArrayList<String>();
        List<String> cells = new ArrayList<String>();
        NodeList tableNodes = xml.getElementsByTagName("table");
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Element table = (Element) tableNodes.item(i);
            tables.add(table.getAttribute("name"));
            NodeList cols = table.getElementsByTagName("col");
            for (int j = 0; j < cols.getLength(); j++) {
                Element col = (Element) cols.item(j);
                cells.add(table.getAttribute("name") + "." + col.getAttribute("name") + "=" + col.getTextContent());
            }
        }
        // containsAll allows the dump to hold other tables as well.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("tracks", "gps", "bookmarks", "history")));
        assertTrue(cells.contains("tracks.name=Rhine & Dreisam"));
        assertTrue(cells.contains("tracks.created_at=1000"));
        assertTrue(cells.contains("bookmarks.fileId=fradump"));
        // The favorite stores WALKING as "1,", with the same comma after each code as the types
        // column above.
        assertTrue(cells.contains("bookmarks.tracktypes=1,"));
    }
}
