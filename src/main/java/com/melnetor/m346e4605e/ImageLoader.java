/*
 * Puts a URL's image into an ImageView. A hit in the MemoryCache is set at once. On a miss the
 * placeholder is shown and a pool thread downloads and decodes the image, caches it and posts it
 * to the main looper. imageViews remembers the latest URL asked for each view, and the posted step
 * checks it before setting the bitmap.
 */
package com.melnetor.m346e4605e;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in list rows. Downloads run off the main thread, and a finished download
 * is put on its ImageView only if that view still shows the same URL, because rows are recycled.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let a view's entry disappear once the view itself is no longer referenced. The
     * synchronized wrapper lets pool threads and the main thread share the map.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int defaultResId) {
        // Recorded before the cache check, so even a cache hit makes an older pending download for
        // this view lose the comparison later.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(defaultResId);
        // A null or empty URL keeps the placeholder and starts no download.
        if (url == null || url.isEmpty()) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = download(url);
                // A failed or undecodable download leaves the placeholder and caches nothing, so
                // the next request for that URL tries again.
                if (loaded == null) {
                    return;
                }
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only empties the cache; downloads already running will still add their bitmaps when they
     * finish.
     */
    public void clearCache() {
        memoryCache.clear();
    }
}
