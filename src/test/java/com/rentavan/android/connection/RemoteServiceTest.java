/*
 * Runs the remote service's asynchronous calls end to end and checks what reaches the callback.
 * Each test passes an Answer to a service method, blocks on await(), and then reads the result or
 * error that Answer recorded. Every test uses the one service instance held by the application
 * object. The favorites test must run its add, list and remove steps in that order, because each
 * step reads the state the previous one left. The polyline test drives PolylineTask directly and
 * polls a flag that its completion listener sets.
 */
package com.rentavan.android.connection;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.AppTestSupport.Answer;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.domain.Favorites;
import com.rentavan.android.domain.PolylineResult;
import com.rentavan.android.domain.Recommendations;
import com.rentavan.android.domain.SearchTrackResults;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The JSON API calls of RentaVanRemoteService and the track file PolylineTask reads, answered by the local
 * replacement of the web services.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    private RentaVanRemoteService service;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is taken from the application, so every test gets the instance
        // that exists once settle has returned.
        AppTestSupport.settle();
        service = GPSiesdroidApplication.ref().getRemoteService();
    }

    /**
     * Gathers the file ids into a set, so the assertions below ignore both the order and any
     * repeats in the returned tracks.
     */
    private static Set<String> fileIds(List<Track> tracks) {
        Set<String> ids = new HashSet<String>();
        for (Track track : tracks) {
            ids.add(track.getFileId());
        }
        return ids;
    }

    @Test
    public void trackDetailsOfAKnownTrackAndErrorForAnUnknownOne() throws Exception {
        Answer<Track> known = new Answer<Track>();
        service.getTrackDetails("mtbschau", known);
        // await() returns the Answer itself, so result is read only after the callback has
        // delivered it.
        Track track = known.await().result;
        assertEquals("Schauinsland uphill", track.getTrackName());
        assertEquals("anna", track.getTrackUser().getUserName());
        assertEquals(Arrays.asList(TrackType.MOUNTAINBIKING), track.getTracktypes());
        assertEquals(8, track.getCountTrackpoints());

        Answer<Track> unknown = new Answer<Track>();
        // For an id the service does not know, the callback leaves result null and fills error,
        // which carries the HTTP status.
        service.getTrackDetails("nosuchtrack", unknown);
        assertNull(unknown.await().result);
        assertEquals(404, unknown.error.getHttpErrorCode());
    }

    @Test
    public void recommendationsAreTracksOfTheTypeNearestFirst() throws Exception {
        Answer<Recommendations> answer = new Answer<Recommendations>();
        service.getRecommendationsForTrackType(48.0040, 7.8170, TrackType.JOGGING, answer);
        Recommendations tracks = answer.await().result;
        // Only the first place is pinned: the query point lies nearest this track. The rest are
        // checked for membership, not order.
        assertEquals("jgseepark", tracks.get(0).getFileId());
        assertTrue(fileIds(tracks).contains("jgdreisam"));
        // The type acts as a filter, so every returned track must list JOGGING among its types.
        for (Track track : tracks) {
            assertTrue(track.getTracktypes().contains(TrackType.JOGGING));
        }
    }

    @Test
    public void searchInABoxFindsTheTracksThereAndNotOutside() throws Exception {
        // Arguments are two latitude/longitude corners. The builder writes them longitude first,
        // as the box at the start of the query.
        SearchRequestBuilder freiburg = new SearchRequestBuilder().setBoundingBox(47.90, 7.80, 48.02, 7.95);
        freiburg.setSearchUsername("anna");
        Answer<SearchTrackResults> inCity = new Answer<SearchTrackResults>();
        service.getSearchTracks(freiburg.build(), inCity);
        assertEquals(new HashSet<String>(Arrays.asList("mtbschau", "bkdreisam")),
                fileIds(inCity.await().result.getResultTracks()));
        // The Answer's result field can be read directly here because await() on the line above
        // has already returned.
        assertEquals(2, inCity.result.getResults());

        SearchRequestBuilder waldkirch = new SearchRequestBuilder().setBoundingBox(48.05, 7.95, 48.10, 8.05);
        waldkirch.setSearchUsername("anna");
        Answer<SearchTrackResults> outside = new Answer<SearchTrackResults>();
        service.getSearchTracks(waldkirch.build(), outside);
        // Comparing the whole set also proves that the two in-city tracks are not returned for
        // this box.
        assertEquals(new HashSet<String>(Arrays.asList("tkkandel")), fileIds(outside.await().result.getResultTracks()));
    }

    @Test
    public void favoritesAreAddedListedAndRemoved() throws Exception {
        // The returned hash is the credential for the favorites calls below. A new user starts
        // with no favorites, so the lists hold only what this test adds.
        String hash = AppTestSupport.registerNewUser("RemoteServiceTest_fav", "fav-secret");
        Answer<Track> detail = new Answer<Track>();
        service.getTrackDetails("wkschloss", detail);
        Track track = detail.await().result;

        Answer<Favorites> added = new Answer<Favorites>();
        service.addUserFavorite(track, hash, added);
        // addUserFavorite answers with the whole favorites list after the add, not just the added
        // track.
        assertEquals(new HashSet<String>(Arrays.asList("wkschloss")), fileIds(added.await().result));

        Answer<Favorites> listed = new Answer<Favorites>();
        service.getUserFavorites(hash, listed);
        assertEquals("Schlossberg walk", listed.await().result.get(0).getTrackName());

        Answer<Favorites> removed = new Answer<Favorites>();
        service.removeUserFavorite(track, hash, removed);
        // Removing the only favorite leaves the list empty rather than null.
        assertTrue(removed.await().result.isEmpty());
    }

    @Test
    public void polylineTaskHandsOnEachPointWithItsLineNumber() throws Exception {
        final List<PolylineResult> points = new ArrayList<PolylineResult>();
        // A one-element array lets the anonymous listener and the waitFor lambda share a flag they
        // can change, since captured locals must be effectively final.
        final boolean[] finished = new boolean[1];
        AsyncTaskCompleteListener<Void> done = new AsyncTaskCompleteListener<Void>() {
            @Override
            public void onTaskComplete(Void result) {
                finished[0] = true;
            }

            @Override
            public void onTaskError(RentaVanErrorResponse<Void> response) {
            }
        };
        // points::add receives each PolylineResult as the task reads it, before completion is
        // signalled.
        new PolylineTask(done, points::add, "tkkandel").execute();
        AppTestSupport.waitFor(() -> finished[0]);
        assertEquals(8, points.size());
        assertEquals(48.0930, points.get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(7.9620, points.get(0).getPosition().getLongitude(), 1e-9);
        assertEquals(1, points.get(3).getLineNumer());
        assertEquals(2, points.get(4).getLineNumer());

        // an id too short for the file's folders fetches nothing but still completes
        finished[0] = false;
        new PolylineTask(done, points::add, "tk").execute();
        AppTestSupport.waitFor(() -> finished[0]);
        assertEquals(8, points.size());
    }
}
