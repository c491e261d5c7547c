/*
 * Fetches a track's details through the remote service and uses them to download its thumbnail
 * chart and its user's avatar with BitmapDownloadService; a chart that does not exist must give
 * null.
 */
package com.rentavan.android.image;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.AppTestSupport.Answer;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.domain.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The images the lists and details show: a track's thumbnail chart, its user's avatar; none for an unknown track.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapDownloadServiceTest {

    @Test
    public void thumbnailAndAvatarOfATrackAreDownloadedAndAnUnknownChartIsNot() throws Exception {
        AppTestSupport.settle();
        Answer<Track> detail = new Answer<Track>();
        GPSiesdroidApplication.ref().getRemoteService().getTrackDetails("bktuniberg", detail);
        // await blocks until the remote call has answered, so the track is complete before its
        // avatar address is read.
        Track track = detail.await().result;
        BitmapDownloadService service = new BitmapDownloadService();

        // as RentaVanTrackListAdapter and TrackDetailsTextActivity build the addresses
        assertNotNull(service.downloadBitmap("https://m.tracks.example/charts/bk/mapThumb/bktuniberg_mapThumb.png"));
        assertNotNull(service.downloadBitmap("http://" + track.getTrackUser().getAvatarUrl()));
        // An unknown chart gives null, not an exception, so callers must handle a missing image.
        assertNull(service.downloadBitmap("https://m.rentavan.com/charts/no/map/nosuchtrack_map.png"));
    }
}
