/*
 * Exercises the track content provider end to end through the application's ContentResolver on
 * Robolectric, so every call goes through URI matching, SQLite and change notification as the
 * app's own calls do. Two small helpers build ContentValues from key/value pairs and read one
 * column of a cursor into a list, so each test can compare whole result sets in row order. The
 * track test depends on insert order: ids grow by one and the "last" URIs resolve to the track
 * inserted most recently, so later steps rely on the rows earlier steps created.
 */
package com.rentavan.android.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The manifest's TrackProvider on Robolectric's SQLite, through the ContentResolver as the app uses it: tracks and
 * their points by id and "last", bookmarks, history and batches.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackProviderTest {

    /**
     * Taken from the Robolectric application, so calls reach the provider registered in the
     * manifest rather than a hand-built instance.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the varargs as alternating column name and value, so an odd count fails with
     * ArrayIndexOutOfBoundsException on the missing value. Every value is stored as its
     * String.valueOf, e.g. 48.1 becomes "48.1" and 1000 becomes "1000", which is why the reads
     * below compare strings.
     */
    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Drains the cursor from its current position, which for a fresh query is before the first
     * row, and closes it, so the cursor cannot be reused. getColumnIndex gives -1 for an unknown
     * column, and getString then throws on the first row; an empty cursor yields an empty list.
     */
    static List<String> column(Cursor cursor, String column) {
        List<String> list = new ArrayList<String>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return list;
    }

    /**
     * Sorting by id returns the points in insertion order, which the expected latitude lists below
     * rely on.
     */
    private List<String> pointLatitudes(Uri trackPoints) {
        return column(resolver.query(trackPoints, null, null, null, "id"), "latitude");
    }

    @Test
    public void tracksAndTheirPointsByIdAndLast() {
        Uri first = resolver.insert(TrackProvider.TRACK_URI, values("name", "Morning", "created_at", 1000));
        Uri last = resolver.insert(TrackProvider.TRACK_URI, values("name", "Evening", "created_at", 2000));
        // The inserted URI ends in the new row id, and the second track must get exactly that id
        // plus one, e.g. 1 and then 2.
        long firstId = Long.parseLong(first.getLastPathSegment());
        assertEquals(Uri.withAppendedPath(TrackProvider.TRACK_URI, "" + (firstId + 1)), last);
        // TRACK_LAST_URI resolves to the track inserted last, so only Evening comes back and not
        // Morning.
        assertEquals(Arrays.asList("Evening"), column(resolver.query(TrackProvider.TRACK_LAST_URI, null, null, null, null), "name"));

        // The update through the last URI must touch only Evening, and the one through the id URI
        // only the first track; the two asserts below check both rows.
        resolver.update(TrackProvider.TRACK_LAST_URI, values("saved", "true"), null, null);
        resolver.update(first, values("name", "Dawn"), null, null);
        assertEquals(Arrays.asList("Dawn", "Evening"),
                column(resolver.query(TrackProvider.TRACK_URI, null, null, null, "id"), "name"));
        assertEquals(Arrays.asList("true"), column(resolver.query(last, null, null, null, null), "saved"));

        // the URI decides the track of a point, whatever trackid the values carry
        resolver.insert(TrackProvider.geopositionsForTrack(firstId), values("trackid", 99, "latitude", 48.1, "longitude", 7.8));
        // With no trackid at all, the point still goes to the first track. The next insert goes to
        // Evening through the last URI, so the two point lists stay apart.
        resolver.insert(TrackProvider.geopositionsForTrack(firstId), values("latitude", 48.2, "longitude", 7.8));
        resolver.insert(TrackProvider.GEOPOSITION_TRACK_LAST_URI, values("latitude", 47.9, "longitude", 7.7));
        assertEquals(Arrays.asList("48.1", "48.2"), pointLatitudes(TrackProvider.geopositionsForTrack(firstId)));
        assertEquals(Arrays.asList("47.9"), pointLatitudes(TrackProvider.GEOPOSITION_TRACK_LAST_URI));

        // Reads the point ids in order so the first point, 48.1, can be deleted by its own id;
        // delete returns the number of rows removed, here 1.
        List<String> ids = column(resolver.query(TrackProvider.geopositionsForTrack(firstId), null, null, null, "id"), "id");
        assertEquals(1, resolver.delete(TrackProvider.geopositionForId(Long.parseLong(ids.get(0))), null, null));
        assertEquals(Arrays.asList("48.2"), pointLatitudes(TrackProvider.geopositionsForTrack(firstId)));

        // deleting a track by id takes its points along
        assertEquals(1, resolver.delete(first, null, null));
        // The id URI of a deleted track yields an empty cursor, not an error.
        assertEquals(0, resolver.query(first, null, null, null, null).getCount());
        assertTrue(pointLatitudes(TrackProvider.geopositionsForTrack(firstId)).isEmpty());
        // Only the first track's points are removed. Evening's point survives until it is deleted
        // through the last URI below.
        assertEquals(Arrays.asList("47.9"), pointLatitudes(TrackProvider.GEOPOSITION_TRACK_LAST_URI));
        resolver.delete(TrackProvider.GEOPOSITION_TRACK_LAST_URI, null, null);
        assertTrue(pointLatitudes(TrackProvider.GEOPOSITION_TRACK_LAST_URI).isEmpty());

        // GEOPOSITION_URI alone, without a track or an id, is refused with
        // IllegalArgumentException; the batch test reuses it as an operation that fails.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(TrackProvider.GEOPOSITION_URI, null, null, null, null));
    }

    @Test
    public void bookmarksSkipAKnownFileIdAndHistoryKeepsEveryRow() {
        // Bookmark inserts are keyed on fileId, so the second fraone insert is dropped and the
        // first name, One, is kept rather than replaced.
        resolver.insert(TrackProvider.BOOKMARKS_URI, values("fileId", "fraone", "track_name", "One", "bookmark_created_at", "2015-01-01 00:00:00"));
        resolver.insert(TrackProvider.BOOKMARKS_URI, values("fileId", "fraone", "track_name", "One again", "bookmark_created_at", "2015-01-02 00:00:00"));
        resolver.insert(TrackProvider.BOOKMARKS_URI, values("fileId", "fratwo", "track_name", "Two", "bookmark_created_at", "2015-01-03 00:00:00"));
        assertEquals(Arrays.asList("One", "Two"), column(resolver.query(TrackProvider.BOOKMARKS_URI, null, null, null, "id"), "track_name"));
        // The selection string is applied as given, so only the fratwo row changes; the untouched
        // fraone row reads false without ever being set.
        resolver.update(TrackProvider.BOOKMARKS_URI, values("bookmarks_deleted", "true"), "fileId='fratwo'", null);
        assertEquals(Arrays.asList("false", "true"),
                column(resolver.query(TrackProvider.BOOKMARKS_URI, null, null, null, "id"), "bookmarks_deleted"));
        resolver.delete(TrackProvider.BOOKMARKS_URI, "fileId='fraone'", null);
        assertEquals(Arrays.asList("fratwo"), column(resolver.query(TrackProvider.BOOKMARKS_URI, null, null, null, null), "fileId"));

        // History has no such rule: two identical inserts give two rows, and the update and the
        // delete below each touch both of them.
        resolver.insert(TrackProvider.HISTORY_URI, values("history_fileId", "fraone", "history_track_name", "One", "history_created_at", "x"));
        resolver.insert(TrackProvider.HISTORY_URI, values("history_fileId", "fraone", "history_track_name", "One", "history_created_at", "x"));
        assertEquals(2, resolver.query(TrackProvider.HISTORY_URI, null, null, null, null).getCount());
        resolver.update(TrackProvider.HISTORY_URI, values("history_track_name", "Uno"), "history_fileId='fraone'", null);
        assertEquals(Arrays.asList("Uno", "Uno"), column(resolver.query(TrackProvider.HISTORY_URI, null, null, null, null), "history_track_name"));
        assertEquals(2, resolver.delete(TrackProvider.HISTORY_URI, "history_fileId='fraone'", null));
    }

    @Test
    public void batchIsOneTransactionWithoutNotifications() throws Exception {
        // A plain insert notifies at least one URI; the count taken here is the baseline the batch
        // must not raise.
        resolver.insert(TrackProvider.TRACK_URI, values("created_at", 1000));
        int notified = shadowOf(resolver).getNotifiedUris().size();
        assertTrue(notified > 0);

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // Both operations use last URIs, so the point goes to the track just inserted and the
        // update sets that track's counter to 1.
        batch.add(ContentProviderOperation.newInsert(TrackProvider.GEOPOSITION_TRACK_LAST_URI)
                .withValue("latitude", 48.5).withValue("longitude", 7.8).build());
        batch.add(ContentProviderOperation.newUpdate(TrackProvider.TRACK_LAST_URI).withValue("tracks_trackpoints", 1).build());
        resolver.applyBatch(TrackProvider.PROVIDER_NAME, batch);
        assertEquals(Arrays.asList("48.5"), pointLatitudes(TrackProvider.GEOPOSITION_TRACK_LAST_URI));
        assertEquals(Arrays.asList("1"), column(resolver.query(TrackProvider.TRACK_LAST_URI, null, null, null, null), "tracks_trackpoints"));
        // An unchanged count shows that applyBatch sent no notification for either operation.
        assertEquals(notified, shadowOf(resolver).getNotifiedUris().size());

        // a failing operation rolls back the ones before it
        batch.add(ContentProviderOperation.newInsert(TrackProvider.GEOPOSITION_URI).withValue("latitude", 1.0).build());
        // The third operation targets GEOPOSITION_URI, which the provider rejects. The exception
        // leaves applyBatch and the first two operations are undone, so the list still holds the
        // single 48.5 instead of a second 48.5.
        assertThrows(IllegalArgumentException.class, () -> resolver.applyBatch(TrackProvider.PROVIDER_NAME, batch));
        assertEquals(Arrays.asList("48.5"), pointLatitudes(TrackProvider.GEOPOSITION_TRACK_LAST_URI));
        // A single insert after the failed batch notifies again, so the failed batch did not leave
        // notifications switched off.
        resolver.insert(TrackProvider.GEOPOSITION_TRACK_LAST_URI, values("latitude", 48.6, "longitude", 7.8));
        assertTrue(shadowOf(resolver).getNotifiedUris().size() > notified);
    }
}
