package com.rentavan.android.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Loads exactly one URL. The ImageCache is checked first, and only successful downloads are
 * stored, so a failed URL is tried again on the next run.
 */
public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap>  {
	private static final String TAG = BitmapDownloadTask.class.getSimpleName();

	protected final BitmapDownloadService downloadService;
    protected final ImageCache imageCache;

    /**
     * Creates a new download task using the default {@link BitmapDownloadService}.
     *
     * @param cache The {@link ImageCache} which will store the download image.
     */
    public BitmapDownloadTask(ImageCache cache) {
        this(new BitmapDownloadService(), cache);
    }

    /**
     * Creates a new download task.
     *
     * @param downloadService The {@link BitmapDownloadService} which will download the image.
     * @param cache The {@link ImageCache} which will store the download image.
     */
    public BitmapDownloadTask(BitmapDownloadService downloadService, ImageCache cache) {
        // Both collaborators are checked here so that doInBackground never needs to test them for
        // null.
        if(downloadService == null) {
            throw new IllegalArgumentException("downloadService is needed");
        }
        if(cache == null) {
            throw new IllegalArgumentException("cache is needed");
        }
        this.downloadService = downloadService;
        this.imageCache = cache;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        // Zero or several URLs are rejected because the task produces a single Bitmap.
        if(params.length != 1) {
            throw new IllegalArgumentException("only one url is supported for loading");
        }

        return doInBackground(params[0]);
    }

    /**
     * The lookup order is the memory cache, then the file cache (inside getBitmap), then the
     * network.
     */
    public Bitmap doInBackground(String url) {
        Log.i(TAG, "Downloading image from "+url);

        // check if bitmap is already in image cache, return it if so
        Bitmap bitmap = imageCache.getBitmap(url);
        if(bitmap != null) {
            Log.v(TAG, "returning image from cache: "+url);
            return bitmap;
        }

        // download image
         bitmap = downloadService.downloadBitmap(url);

        // A null result is never cached, so a missing image is not remembered as absent.
        if(bitmap != null) {
            // and save it to the image cache
            imageCache.put(url, bitmap);
        }
        return bitmap;
    }
}
