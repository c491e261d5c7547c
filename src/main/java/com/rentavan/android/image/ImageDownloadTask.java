package com.rentavan.android.image;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Binds a download to an ImageView. The result is not applied if the view has since been asked to
 * show a different URL, as happens with reused list rows.
 */
public class ImageDownloadTask extends BitmapDownloadTask {
    private static final String TAG = ImageDownloadTask.class.getSimpleName();

    private WeakReference<ImageView> imageViewReference;
    private String url;

    public ImageDownloadTask(ImageCache cache) {
        super(cache);
    }

    public ImageDownloadTask(BitmapDownloadService downloadService, ImageCache cache) {
        super(downloadService, cache);
    }

    public void execute(ImageView imageView, String url) {
        executeOnExecutor(null,imageView, url);
    }

    public void executeOnExecutor(final Executor exec, ImageView imageView, String url) {
        // An AsyncTask runs only once, so a second call is rejected before the view is touched.
        if(imageViewReference != null || this.url!=null) {
            throw new IllegalStateException("Task already executed");
        }

        Log.i(TAG, "Starting download of image from " + url);
        // check if bitmap is already in image cache
        // set hard image is faster than downloading them again
        Bitmap bitmap = imageCache.getBitmap(url);
        // A cache hit is applied immediately and the task is never started, so onPostExecute does
        // not run. The view's URL is still recorded, so an earlier download for it is not applied.
        if(bitmap != null) {
            imageCache.put(imageView, url);
            imageView.setImageBitmap(bitmap);
            return;
        }

        // Recording the view's URL before starting lets isReused notice a later request made for
        // the same view.
        imageCache.put(imageView, url);
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.url = url;
        
        // A null executor falls back to the default execute().
        if(exec!=null) {
            executeOnExecutor(exec,url);
        }
        else {
            execute(url);
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
           return;
        }

        ImageView imageView = imageViewReference.get();
        if(isReused(imageView)) {
            Log.i(TAG, "ImageView is reused. Don't setting bitmap");
            return;
        }

        // just add bitmap to image view
        imageView.setImageBitmap(bitmap);
    }

    protected boolean isReused(ImageView imageView) {
        // True when the view has been collected or is now mapped to another URL.
        return (imageView == null) || (!url.equals(imageCache.getUrl(imageView)));
    }
}
