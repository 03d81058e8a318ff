/*
 * Loads fonts from the app's "fonts/" asset folder and caches each Typeface by its path, so every
 * font file is read only once.
 */
package com.obvevia.militarygps.gps_stamp_camera.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Fonts loading helper class
 *
 */
public class Typefaces {

    private static final String TAG = "Info";

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String assetPath) {
        if (assetPath == null || assetPath.length() == 0)
            return null;

        // The lock makes the check and the insert one step, so two threads cannot both create the
        // same font. A failed load is logged, returns null and is not cached, so the next call
        // tries again.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), "fonts/" + assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
