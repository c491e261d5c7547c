package com.rentavan.android.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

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
 * The app's ImageCache: bitmaps from memory first, then from PNG files named after the URL's last segment in the
 * cache folder, which outlive the memory cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    private static final String CHART = "https://m.rentavan.com/charts/fra/sch/frascha_heightchart.png";

    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void memoryThenDiskByLastUrlSegment() {
        Application app = RuntimeEnvironment.getApplication();
        ImageCache cache = GPSiesdroidApplication.ref().getImageCache();
        assertFalse(cache.hasBitmapSaved(CHART));
        assertNull(cache.getBitmap(CHART));

        Bitmap red = bitmap(Color.RED);
        cache.put(CHART, red);
        assertSame(red, cache.getBitmap(CHART));
        File dir = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
        assertTrue(new File(dir, "ImageCache/frascha_heightchart.png").isFile());

        // a new cache (the app started again) finds the file and keeps the decoded bitmap in memory
        ImageCache restarted = new ImageCache(app);
        assertTrue(restarted.hasBitmapSaved(CHART));
        Bitmap fromDisk = restarted.getBitmap(CHART);
        assertEquals(4, fromDisk.getWidth());
        assertEquals(Color.RED, fromDisk.getPixel(1, 1));
        assertSame(fromDisk, restarted.getBitmap(CHART));

        // past 50 bitmaps the oldest leaves memory but is read from its file again
        for (int i = 0; i < ImageCache.MAX_SIZE; i++) {
            restarted.put("https://m.tracks.example/charts/t" + i + ".png", bitmap(Color.BLUE));
        }
        Bitmap reread = restarted.getBitmap(CHART);
        assertNotNull(reread);
        assertNotSame(fromDisk, reread);
        assertEquals(Color.RED, reread.getPixel(0, 0));
    }
}
