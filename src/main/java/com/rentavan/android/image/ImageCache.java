/*
 * Two-level bitmap cache keyed by URL: an in-memory LruCache backed by PNG files in an
 * "ImageCache" directory, plus a weak map of the URL each ImageView was last given. getBitmap
 * checks memory first, then reads the file and promotes the result into memory, while put writes
 * to both levels. The view-to-URL map lets callers detect that a view has since been assigned
 * another URL. The directory is resolved lazily on first file access, preferring external cache
 * storage, then internal cache, then the root directory.
 */
package com.rentavan.android.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ImageCache {
    private static final String TAG = "ImageCache";

    /**
     * Weak keys keep recorded views collectable, and the synchronized wrapper serializes access
     * from the UI and background threads.
     */
    private final Map<ImageView, String> urls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final LruCache<String, Bitmap> bitmaps;
    public static final int MAX_SIZE = 50;
    private final Application _mApp;

    public ImageCache(Application app) {
        // sizeOf is not overridden, so the limit counts entries: at most 50 bitmaps of any byte
        // size, with the least recently used evicted from memory while its file stays on disk.
        bitmaps = new LruCache<String, Bitmap>(MAX_SIZE);
        _mApp = app;
    }

    public boolean hasBitmapSaved(final String url) {
        if(url==null)
            return false;
        // Checks presence only; nothing is decoded or loaded into memory.
        return (bitmaps.get(url)!=null ||
                _bmHasFile(url));
    }

    public Bitmap getBitmap(String url) {
        if(url==null) {
            return null;
        }
        Bitmap result = bitmaps.get(url);
        if (result!=null) {
            return result;
        }
        result = _bmReadFile(url);
        if(result==null) {
            return null;
        }

        // Promotes the disk copy so the next lookup for this URL skips file decoding.
        bitmaps.put(url, result);
        return result;
    }

    public String getUrl(ImageView iv) {
        return urls.get(iv);
    }

    public Bitmap getBitmap(ImageView iv) {
        return getBitmap(getUrl(iv));
    }

    public void put(String url, Bitmap bitmap) {
        if((url!=null) && (bitmap!=null)) {
            bitmaps.put(url, bitmap);
            // The PNG is written synchronously on the caller's thread; a write failure is only
            // logged, so the memory entry remains.
            _bmSaveFile(url,bitmap);
        }
    }

    public String put(ImageView iv, String url) {
        // Returns the URL previously recorded for the view, or null.
        return urls.put(iv, url);
    }

    private boolean _bmHasFile(final String url) {
        if(url==null) {
            return false;
        }
        else {
            return new File(_getCachePath(),_cacheFileName(url)).canRead();
        }
    }

    private Bitmap _bmReadFile(final String url) {

        if(url==null) {
            return null;
        }

        final File file = new File(_getCachePath(),_cacheFileName(url));
        if(!file.canRead()) {
            return null;
        }
        else {
            try (FileInputStream fileIn = new FileInputStream(file)) {
	            // A corrupt or truncated file decodes to null; any Throwable, including running
	            // out of memory, is logged and also gives null.
	            return BitmapFactory.decodeStream(fileIn, null, new BitmapFactory.Options());
            } catch(Throwable t) {
                Log.e(TAG,t.getMessage());
                return null;
            }
        }
    }

    private void _bmSaveFile(String url, Bitmap bm) {
       // write the full Bitmap to a file
       if ((url!=null) && (bm!=null)) {
          final File file = new File(_getCachePath(), _cacheFileName(url));
          try (FileOutputStream fileOut = new FileOutputStream(file)) {
             // PNG is lossless, so the quality value 100 has no effect.
             bm.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
          } catch(Throwable t) {
            Log.e(TAG, t.getMessage());
          }
       }
    }


    /**
     * Returns the cache file name of a URL: the whole URL percent-encoded, '/' included, so two
     * URLs ending in the same file name get different files.
     */
    private String _cacheFileName(final String path) {
        return Uri.encode(path);
    }

    /**
     * Set on the first call to _getCachePath and reused afterwards.
     */
    private File _mPath;

    private File _getCachePath() {

        // lazy
        if(_mPath!=null) {
            return _mPath;
        }

        File dir = null;

        try {
            // getExternalCacheDir returns null when external storage is unavailable; anything it
            // throws is swallowed so the fallbacks below apply.
            dir = _mApp.getExternalCacheDir();
        }
        catch(Throwable t) {
        }

        if(dir==null) {
            dir = _mApp.getCacheDir();
        }


        if(dir==null) {
            dir = new File("/");
        }

        // The mkdirs results are ignored; if creation fails, reads see canRead false and writes
        // log an error.
        dir.mkdirs();
        
        _mPath = new File(dir,"ImageCache");
        _mPath.mkdirs();

        return _mPath;
    }


}
