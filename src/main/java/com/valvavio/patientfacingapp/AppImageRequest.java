/*
 * Lazily creates one Volley request queue and image loader on the first getInstance call, then
 * hands the same pair to every later caller.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and one image loader, with a small memory cache, for the whole app.
 */
public class AppImageRequest {

    private static AppImageRequest instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private AppImageRequest(Context context) {
        // Uses the application context, so the singleton does not keep the activity that was
        // passed in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit counts entries, not bytes: at most 20 bitmaps
            // stay cached, and the least recently used is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so concurrent first calls cannot build two queues; the context passed on any
     * later call is ignored.
     */
    public static synchronized AppImageRequest getInstance(Context context) {
        if (instance == null) {
            instance = new AppImageRequest(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
