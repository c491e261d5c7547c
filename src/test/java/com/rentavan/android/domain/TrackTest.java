/*
 * Sends Tracks through an Android Parcel and back, and checks that track types, roads, user and
 * position survive; it also checks that each TrackType's getResource gives the same text as its
 * string resource.
 */
package com.rentavan.android.domain;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The Parcel form of a Track, which the details cache file and the map's extra carry, and a track type's label.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private static Track parcelled(List<TrackType> types) {
        Track track = new Track("Kandel");
        track.setFileId("tkkandel");
        track.setTrackUser(new TrackUser());
        track.getTrackUser().setUserName("anna");
        track.setPosition(new Position(48.093, 7.962));
        track.setTracktypes(types);
        track.setTrackRoads(Arrays.asList(TrackRoad.PATH));
        // The parcel is written, rewound to position 0 so createFromParcel reads from the start,
        // and then recycled; without setDataPosition the read would begin after the written data.
        Parcel parcel = Parcel.obtain();
        track.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Track back = (Track) Track.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void everyTrackTypeComesBackFromTheParcel() {
        // Each type is tried alone first, so a type that is lost or changed fails under its own
        // name. Then all types go through together and must come back in enum order.
        for (TrackType type : TrackType.values()) {
            assertEquals(Collections.singletonList(type), parcelled(Collections.singletonList(type)).getTracktypes());
        }
        Track all = parcelled(new ArrayList<TrackType>(Arrays.asList(TrackType.values())));
        assertEquals(Arrays.asList(TrackType.values()), all.getTracktypes());
        assertEquals(Arrays.asList(TrackRoad.PATH), all.getTrackRoads());
        assertEquals("anna", all.getTrackUser().getUserName());
        assertEquals(7.962, all.getPosition().getLongitude(), 0);
    }

    @Test
    public void aTrackTypesResourceIsItsLabel() {
        Context context = RuntimeEnvironment.getApplication();
        for (TrackType type : TrackType.values()) {
            assertEquals(context.getString(type.getStringResource()), type.getResource(context));
        }
    }
}
