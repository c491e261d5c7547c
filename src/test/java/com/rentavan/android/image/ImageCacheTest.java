/*
 * Checks the application's ImageCache with native graphics. A put keeps the bitmap in memory and
 * writes a PNG, named after the Uri-encoded full URL, into an ImageCache folder under the external
 * cache dir, or the internal one if there is none. A second ImageCache built on the same
 * application stands for a restart: it must read the file back and then serve that same decoded
 * instance from memory. The second test runs two download tasks for one view on the serial
 * executor and checks that the cached image stays shown.
 */
package com.rentavan.android.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.GPSiesdroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The app's ImageCache: bitmaps from memory first, then from PNG files named after the whole URL in the cache
 * folder, which outlive the memory cache; and the download task that shows them in a view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    private static final String CHART = "https://m.rentavan.com/charts/fra/sch/frascha_heightchart.png";

    /**
     * A 4 by 3 bitmap of one color, small enough to write many times, yet its size and a pixel can
     * still be checked after a PNG round trip.
     */
    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void memoryThenDiskByUrl() {
        Application app = RuntimeEnvironment.getApplication();
        ImageCache cache = GPSiesdroidApplication.ref().getImageCache();
        assertFalse(cache.hasBitmapSaved(CHART));
        assertNull(cache.getBitmap(CHART));

        Bitmap red = bitmap(Color.RED);
        cache.put(CHART, red);
        assertSame(red, cache.getBitmap(CHART));
        // Mirrors the cache's choice of folder: the external cache dir when there is one, else the
        // internal cache dir.
        File dir = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
        // Uri.encode escapes the slashes and the colon, so the whole URL becomes a single file
        // name and charts whose addresses end alike do not collide.
        assertTrue(new File(dir, "ImageCache/" + Uri.encode(CHART)).isFile());
        // another chart whose address ends in the same file name has its own file
        cache.put(CHART.replace("m.rentavan.com", "m.tracks.example"), bitmap(Color.BLUE));

        // a new cache (the app started again) finds the file and keeps the decoded bitmap in memory
        ImageCache restarted = new ImageCache(app);
        assertTrue(restarted.hasBitmapSaved(CHART));
        Bitmap fromDisk = restarted.getBitmap(CHART);
        // Width 4 and the red pixel show the bitmap was decoded from the PNG file; getting the
        // same instance a second time shows it was then kept in memory.
        assertEquals(4, fromDisk.getWidth());
        assertEquals(Color.RED, fromDisk.getPixel(1, 1));
        assertSame(fromDisk, restarted.getBitmap(CHART));

        // past 50 bitmaps the oldest leaves memory but is read from its file again
        for (int i = 0; i < ImageCache.MAX_SIZE; i++) {
            // MAX_SIZE new entries fill the memory cache and push CHART out. The next get must
            // fall back to the file, which gives a different instance that is still red.
            restarted.put("https://m.tracks.example/charts/t" + i + ".png", bitmap(Color.BLUE));
        }
        Bitmap reread = restarted.getBitmap(CHART);
        assertNotNull(reread);
        assertNotSame(fromDisk, reread);
        assertEquals(Color.RED, reread.getPixel(0, 0));
    }

    @Test
    public void aCachedImageShownInAViewIsNotReplacedByTheViewsEarlierDownload() throws Exception {
        AppTestSupport.settle();
        ImageCache cache = GPSiesdroidApplication.ref().getImageCache();
        Bitmap red = bitmap(Color.RED);
        cache.put(CHART, red);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The earlier task downloads another chart into the same view. Once it has finished, the
        // view must still show the cached red bitmap of the later request, so the older download
        // does not replace it.
        ImageDownloadTask earlier = new ImageDownloadTask(cache);
        earlier.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, view, "https://m.tracks.example/charts/bk/mapThumb/bktuniberg_mapThumb.png");
        new ImageDownloadTask(cache).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, view, CHART);
        AppTestSupport.waitFor(() -> earlier.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(red, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
