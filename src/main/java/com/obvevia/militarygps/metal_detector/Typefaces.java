/*
 * Caches typefaces loaded from the assets "fonts/" folder, keyed by file name. Lookups and inserts
 * share one lock on the cache, so concurrent callers see the same instance.
 */
package com.obvevia.militarygps.metal_detector;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Hashtable;

public class Typefaces {

    private static final String TAG = "Info";
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(@Nullable Context c, @Nullable String assetPath) {
        // A null or empty path returns null without touching the cache.
        if (assetPath == null || assetPath.length() == 0) return null;
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    // A failed load is logged and returns null without caching anything, so a
                    // later call tries again.
                    cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), "fonts/" + assetPath));
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
