/*
 * Checks the query string that SearchRequestBuilder.build produces. The bounding box comes first,
 * as west,north,east,south with no leading ampersand. Each criterion follows as &key=value in a
 * fixed order, whatever order the setters were called in, and &limit=15 and &countTracks=true are
 * written even for an empty builder. Single slider values become min/max ranges through step
 * tables, and a location plus a radius is turned into a box. For paging, a built query goes back
 * in as the search string and only the page is added.
 */
package com.rentavan.android.connection;

import android.location.Location;

import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The listTracksBbox query the search screens build: each criterion's parameters, their order, and the paging the
 * result screens append to a built query.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRequestBuilderTest {

    @Test
    public void everyCriterionInOrder() {
        // The first pair (lat 48.1, lon 7.6) becomes west 7.6 and north 48.1; the second pair
        // gives east 8.0 and south 47.9.
        SearchRequestBuilder builder = new SearchRequestBuilder().setBoundingBox(48.1, 7.6, 47.9, 8.0);
        // The username is trimmed. The search text is trimmed and URL-encoded, so spaces become +
        // and the ampersand becomes %26.
        builder.setSearchUsername("  anna ");
        builder.setUserHash("YW5uYXxoYXNo");
        builder.setSearchText(" Schau ins Land & more ");
        // The page is set before the length, yet it is written after limit: the builder's order
        // wins, not the call order.
        builder.setResultPage(2);
        // Each single value turns into a range: length 20 gives 15..25, height 1000 gives 0..1000,
        // ascent 600 gives 500..600, and descent 6000 gives 6000..50000.
        builder.setMaxLength(20);
        builder.setMaxHeight(1000);
        builder.setMaxAscent(600);
        builder.setMaxDescent(6000);
        builder.setProperty(2);
        // Each type becomes its own repeated trackTypes parameter, in list order.
        builder.setTrackTypes(Arrays.asList(TrackType.BIKING, TrackType.JOGGING));
        builder.addTrackAttribute(TrackAttribute.SIGNPOSTED);
        builder.addTrackClassification(TrackClassification.TRIATHLON);
        builder.addTrackRoad(TrackRoad.SINGLE_TRAIL);
        builder.addTrackRoadBed(TrackRoadbed.ROCKY);
        builder.addTrackCharacter(TrackCharacter.HILLY);
        assertEquals("7.6,48.1,8.0,47.9&searchUsername=anna&authenticateHash=YW5uYXxoYXNo"
                + "&searchText=Schau+ins+Land+%26+more&limit=15&resultPage=2&minLength=15&maxLength=25"
                + "&minHeight=0&maxHeight=1000&minTotalAscent=500&maxTotalAscent=600"
                + "&minTotalDescent=6000&maxTotalDescent=50000&property=2&trackTypes=biking&trackTypes=jogging"
                + "&trackAttributes=signposted&trackClassifications=triathlon&trackRoads=singletrail"
                + "&trackRoadbeds=rocky&trackCharacters=hilly&countTracks=true", builder.build());

        assertEquals("&limit=15&countTracks=true", new SearchRequestBuilder().build());
    }

    @Test
    public void lengthAndHeightRangesFollowTheSteps() {
        // Each row is {slider value, expected min, expected max}. For example, 20 gives 15..25 and
        // 150 gives exactly 150. The trailing & in the check stops a longer number from matching
        // by prefix.
        int[][] lengths = {{2, 0, 4}, {5, 2, 8}, {8, 4, 12}, {20, 15, 25}, {50, 40, 60}, {80, 72, 88}, {150, 150, 150}};
        for (int[] l : lengths) {
            SearchRequestBuilder builder = new SearchRequestBuilder();
            builder.setMaxLength(l[0]);
            assertTrue(l[0] + ": " + builder.build(),
                    builder.build().contains("&minLength=" + l[1] + "&maxLength=" + l[2] + "&"));
        }
        SearchRequestBuilder any = new SearchRequestBuilder();
        // A length of 251 lies beyond the steps and removes the length filter altogether.
        any.setMaxLength(251);
        assertEquals("&limit=15&countTracks=true", any.build());

        // Below 5000 the ascent range ends at the value itself; 5000 opens the range up to 50000.
        int[][] ascents = {{250, 0, 250}, {1000, 750, 1000}, {4999, 4000, 4999}, {5000, 5000, 50000}};
        for (int[] a : ascents) {
            SearchRequestBuilder builder = new SearchRequestBuilder();
            builder.setMaxAscent(a[0]);
            assertTrue(a[0] + ": " + builder.build(),
                    builder.build().contains("&minTotalAscent=" + a[1] + "&maxTotalAscent=" + a[2] + "&"));
        }
    }

    @Test
    public void locationAndRadiusGiveWestNorthEastSouthBox() {
        Location here = new Location("");
        here.setLatitude(48.0);
        here.setLongitude(7.85);
        SearchRequestBuilder builder = new SearchRequestBuilder();
        builder.setCurrentLocation(here);
        builder.setRadius(10);
        // The box is everything before the first ampersand, split into its four numbers.
        String[] box = builder.build().split("&")[0].split(",");
        // The radius is taken in km on a sphere of 6371 km. For 10 km, dLat is about 0.0899°. dLon
        // is divided by cos 48° (about 0.669), which gives about 0.1344°, so the box is wider in
        // degrees than it is tall.
        double dLat = Math.toDegrees(10 / 6371.0);
        double dLon = dLat / Math.cos(Math.toRadians(48.0));
        // The four numbers come in the order west, north, east, south.
        assertEquals(7.85 - dLon, Double.parseDouble(box[0]), 1e-9);
        assertEquals(48.0 + dLat, Double.parseDouble(box[1]), 1e-9);
        assertEquals(7.85 + dLon, Double.parseDouble(box[2]), 1e-9);
        assertEquals(48.0 - dLat, Double.parseDouble(box[3]), 1e-9);
    }

    @Test
    public void pagingAppendsToTheBuiltQuery() {
        SearchRequestBuilder first = new SearchRequestBuilder().setBoundingBox(48.1, 7.6, 47.9, 8.0);
        first.setSearchUsername("carla");
        first.addTrackType(TrackType.WALKING);
        String query = first.build();

        // as the result screens do: the built query takes the box's place and its limit is kept
        SearchRequestBuilder paging = new SearchRequestBuilder();
        // The whole built query, limit=15 and countTracks=true included, becomes the search
        // string. build then appends only resultPage and one more countTracks.
        paging.setSearchString(query);
        paging.setResultPage(3);
        assertEquals(query + "&resultPage=3&countTracks=true", paging.build());
        // A second page number replaces the first rather than adding to it.
        paging.setResultPage(4);
        assertEquals(query + "&resultPage=4&countTracks=true", paging.build());
    }
}
