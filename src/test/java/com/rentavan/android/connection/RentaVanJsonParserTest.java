/*
 * Feeds JSON strings to the parser that RentaVanJsonParser.forType picks for each result class,
 * then checks both the fields it fills and how it fails. Every response is expected inside a
 * top-level data object. An error object, a missing key, a value of the wrong type, an HTML page
 * or a cut-off stream each end, depending on the type, in null, an empty list, an unauthenticated
 * user, a negative count or an exception. The track JSON constants are reused as list elements, so
 * one track shape is checked in several envelopes.
 */
package com.rentavan.android.connection;

import com.rentavan.android.domain.Address;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.Favorites;
import com.rentavan.android.domain.Recommendations;
import com.rentavan.android.domain.SearchTrackResults;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The parsers ConnectionTask picks with RentaVanJsonParser.forType, fed each response shape of the JSON API.
 */
@RunWith(RobolectricTestRunner.class)
public class RentaVanJsonParserTest {

    /**
     * Sets every key the track parser reads. It adds an unknown attribute code and an unknownKey
     * object holding a nested array; the parser has to skip both without losing the fields after
     * them. description is a JSON null.
     */
    private static final String FULL_TRACK = "{\"fileId\":\"fraschauinsland\",\"trackname\":\"Schauinsland loop\","
            + "\"createdDate\":\"2015-06-01 10:20:30\",\"username\":\"anna\","
            + "\"avatarUrl\":\"www.rentavan.com/avatars/anna.png\",\"countUserTracks\":4,\"lat\":47.9123,"
            + "\"lon\":7.8456,\"status\":1,\"property\":2,\"length\":12.34,\"totalAscent\":512.5,"
            + "\"totalDescent\":498.1,\"minHeight\":280.0,\"maxHeight\":1284.2,\"countTrackpoints\":321,"
            + "\"startAddress\":\"Freiburg\",\"description\":null,\"trackTypes\":[\"biking\",\"mountainbiking\"],"
            + "\"trackAttributes\":[\"signposted\",\"noSuchAttribute\"],"
            + "\"trackClassifications\":[\"racingbikeClassification\"],\"trackRoads\":[\"singletrail\",\"track\"],"
            + "\"trackRoadbeds\":[\"rocky\"],\"trackCharacters\":[\"hilly\"],\"unknownKey\":{\"nested\":[1,2]}}";

    /**
     * Uses the singular trackType key with a plain string, and carries only a few fields, so it
     * also serves as the minimal valid element in the list tests.
     */
    private static final String SHORT_TRACK = "{\"fileId\":\"frakaiserstuhl\",\"trackname\":\"Kaiserstuhl\","
            + "\"trackType\":\"jogging\",\"description\":\"Vineyards\",\"lat\":48.09,\"lon\":7.67}";

    /**
     * Encodes the JSON as UTF-8 and wraps it in a fresh stream on each call, going through forType
     * as the connection code does.
     */
    private static <R> R parse(Class<R> type, String json) {
        return RentaVanJsonParser.forType(type).parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void authenticatedUserNeedsDataWithNonEmptyUsername() {
        AuthenticatedUser user = parse(AuthenticatedUser.class,
                "{\"data\":{\"username\":\"dieter\",\"preferredTrackType\":\"jogging\",\"isNetCheckEnabled\":true}}");
        // A non-empty username inside data is what makes the user authenticated. The code
        // "jogging" maps to TrackType.JOGGING.
        assertTrue(user.isAuthenticated());
        assertEquals("dieter", user.getUserName());
        assertEquals(TrackType.JOGGING, user.getPreferredTrackType());
        assertTrue(user.isNetCheckEnabled());

        // An empty data object, a username under error instead of data, a non-boolean
        // isNetCheckEnabled and an HTML page each give a user object that is not authenticated,
        // never null.
        assertFalse(parse(AuthenticatedUser.class, "{\"data\":{}}").isAuthenticated());
        assertFalse(parse(AuthenticatedUser.class, "{\"error\":{\"username\":\"anna\"}}").isAuthenticated());
        assertFalse(parse(AuthenticatedUser.class,
                "{\"data\":{\"username\":\"anna\",\"isNetCheckEnabled\":\"maybe\"}}").isAuthenticated());
        assertFalse(parse(AuthenticatedUser.class, "<!DOCTYPE html>").isAuthenticated());
    }

    @Test
    public void trackDetailReadsEveryField() {
        Track track = parse(Track.class, "{\"data\":" + FULL_TRACK + "}");
        assertEquals("fraschauinsland", track.getFileId());
        assertEquals("Schauinsland loop", track.getTrackName());
        assertEquals("2015-06-01 10:20:30", track.getCreatedAt());
        assertEquals("anna", track.getTrackUser().getUserName());
        assertEquals("www.rentavan.com/avatars/anna.png", track.getTrackUser().getAvatarUrl());
        assertEquals(4, track.getTrackUser().getCountTracks());
        // A delta of 0 requires the doubles to come back exactly as written in the JSON.
        assertEquals(47.9123, track.getPosition().getLatitude(), 0);
        assertEquals(7.8456, track.getPosition().getLongitude(), 0);
        assertEquals(1, track.getStatus());
        assertEquals(2, track.getProperty());
        assertEquals(12.34, track.getLength(), 0);
        assertEquals(512.5, track.getTotalAscent(), 0);
        assertEquals(498.1, track.getTotalDescent(), 0);
        assertEquals(280.0, track.getMinHeight(), 0);
        assertEquals(1284.2, track.getMaxHeight(), 0);
        assertEquals(321, track.getCountTrackpoints());
        assertEquals("Freiburg", track.getStartAddress());
        // A JSON null becomes Java null, not the string "null".
        assertNull(track.getDescription());
        assertEquals(Arrays.asList(TrackType.BIKING, TrackType.MOUNTAINBIKING), track.getTracktypes());
        // unknown codes are dropped
        assertEquals(Collections.singletonList(TrackAttribute.SIGNPOSTED), track.getTrackAttributes());
        // The code racingbikeClassification maps to the constant RICING_BIKING_CLASSIFICATION.
        assertEquals(Collections.singletonList(TrackClassification.RICING_BIKING_CLASSIFICATION),
                track.getTrackClassifications());
        assertEquals(Arrays.asList(TrackRoad.SINGLE_TRAIL, TrackRoad.TRACK), track.getTrackRoads());
        assertEquals(Collections.singletonList(TrackRoadbed.ROCKY), track.getTrackRoadbeds());
        assertEquals(Collections.singletonList(TrackCharacter.HILLY), track.getTrackCharacters());

        Track single = parse(Track.class, "{\"data\":" + SHORT_TRACK + "}");
        // The single trackType string becomes a one-element list, the same form that the
        // trackTypes array gives.
        assertEquals(Collections.singletonList(TrackType.JOGGING), single.getTracktypes());
        assertEquals("Vineyards", single.getDescription());
    }

    @Test
    public void trackDetailRejectsOtherShapes() {
        // An error envelope, a track whose trackname is null, and non-JSON input all give null, so
        // callers must handle a missing Track.
        assertNull(parse(Track.class, "{\"error\":{\"message\":\"unknown track\"}}"));
        assertNull(parse(Track.class, "{\"data\":{\"fileId\":\"fraabc\",\"trackname\":null}}"));
        assertNull(parse(Track.class, "<!DOCTYPE html>"));
    }

    @Test
    public void trackListsNeedTracksFirstInDataAndKeepTracksBeforeAnError() {
        // The same body parses as both Recommendations and Favorites, and both keep the order of
        // the tracks array.
        String tracks = "{\"data\":{\"tracks\":[" + FULL_TRACK + "," + SHORT_TRACK + "]}}";
        Recommendations recommendations = parse(Recommendations.class, tracks);
        assertEquals(2, recommendations.size());
        assertEquals("fraschauinsland", recommendations.get(0).getFileId());
        assertEquals("frakaiserstuhl", recommendations.get(1).getFileId());
        Favorites favorites = parse(Favorites.class, tracks);
        assertEquals(2, favorites.size());
        assertEquals(Arrays.asList(TrackType.BIKING, TrackType.MOUNTAINBIKING), favorites.get(0).getTracktypes());

        // Three inputs give empty lists rather than null: a data object without tracks, a count
        // key placed before tracks, and an error envelope.
        assertEquals(0, parse(Favorites.class, "{\"data\":{}}").size());
        assertEquals(0, parse(Recommendations.class, "{\"data\":{\"count\":1,\"tracks\":[" + SHORT_TRACK + "]}}").size());
        assertEquals(0, parse(Favorites.class, "{\"error\":\"login\"}").size());
        // The second element breaks on a null lat. Parsing stops there, but the track read before
        // it stays in the list.
        Recommendations broken = parse(Recommendations.class,
                "{\"data\":{\"tracks\":[" + SHORT_TRACK + ",{\"fileId\":\"fraxyz\",\"lat\":null}]}}");
        assertEquals(1, broken.size());
        assertEquals("frakaiserstuhl", broken.get(0).getFileId());
    }

    @Test
    public void searchResultsReadCountPagingAndTracks() {
        SearchTrackResults results = parse(SearchTrackResults.class,
                "{\"data\":{\"countTracks\":17,\"hasNextPage\":true,\"tracks\":[" + FULL_TRACK + "," + SHORT_TRACK + "]}}");
        // getResults is the server's countTracks, the total hit count (17), not the 2 tracks in
        // this page.
        assertEquals(17, results.getResults());
        assertTrue(results.hasNext());
        assertEquals(2, results.getResultTracks().size());
        assertEquals("Kaiserstuhl", results.getResultTracks().get(1).getTrackName());

        SearchTrackResults none = parse(SearchTrackResults.class,
                "{\"data\":{\"countTracks\":0,\"hasNextPage\":false,\"tracks\":[]}}");
        assertEquals(0, none.getResults());
        assertFalse(none.hasNext());
        assertTrue(none.getResultTracks().isEmpty());

        // The extra page key between countTracks and hasNextPage is skipped without upsetting the
        // keys that follow.
        SearchTrackResults more = parse(SearchTrackResults.class, "{\"data\":{\"countTracks\":1,\"page\":1,"
                + "\"hasNextPage\":false,\"tracks\":[" + SHORT_TRACK + "]}}");
        assertEquals(1, more.getResults());
        assertEquals("Kaiserstuhl", more.getResultTracks().get(0).getTrackName());

        // Unlike the track lists, search results come back as null on an error envelope.
        assertNull(parse(SearchTrackResults.class, "{\"error\":\"bbox\"}"));
        // a broken stream is told apart from zero hits by the count -2; tracks read before stay
        SearchTrackResults cut = parse(SearchTrackResults.class,
                "{\"data\":{\"countTracks\":5,\"hasNextPage\":true,\"tracks\":[" + SHORT_TRACK);
        // The body declares countTracks 5, but the cut-off stream replaces that count with -2.
        assertEquals(-2, cut.getResults());
        assertEquals(1, cut.getResultTracks().size());
        // A non-numeric count is not caught: NumberFormatException leaves parse and reaches the
        // caller.
        assertThrows(NumberFormatException.class, () -> parse(SearchTrackResults.class,
                "{\"data\":{\"countTracks\":\"many\"}}"));
    }

    @Test
    public void addressReadsFirstEntryOnly() {
        // Of the two entries in addresses, only the first fills the Address.
        Address address = parse(Address.class, "{\"data\":{\"addresses\":[{\"name\":\"Freiburg im Breisgau\","
                + "\"lat\":47.9959,\"lon\":7.8522,\"country\":\"DE\"},{\"name\":\"Freiburg (Elbe)\",\"lat\":53.8,\"lon\":9.3}]}}");
        assertEquals("Freiburg im Breisgau", address.getName());
        assertEquals(47.9959, address.getLocation().getLatitude(), 0);
        assertEquals(7.8522, address.getLocation().getLongitude(), 0);

        // An empty addresses array still yields an Address object, with null name and null
        // location.
        Address none = parse(Address.class, "{\"data\":{\"addresses\":[]}}");
        assertNull(none.getName());
        assertNull(none.getLocation());
        assertNull(parse(Address.class, "{\"error\":\"none\"}").getLocation());
        // An entry with a null name and no lon gives no location, just as the error envelope does.
        assertNull(parse(Address.class, "{\"data\":{\"addresses\":[{\"name\":null,\"lat\":47.9}]}}").getLocation());

        // Overriding close records that parse closes the stream it was given, so callers do not
        // close it themselves.
        final boolean[] closed = new boolean[1];
        RentaVanJsonParser.forType(Address.class).parse(new ByteArrayInputStream("{\"data\":{\"addresses\":[]}}".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertTrue(closed[0]);
    }
}
