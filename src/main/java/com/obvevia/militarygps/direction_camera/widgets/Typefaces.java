/*
 * Loads typefaces from the assets fonts folder and keeps each one in a static cache keyed by its
 * relative path, so repeated lookups reuse one Typeface.
 */
package com.obvevia.militarygps.direction_camera.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
    private static final String TAG = "Info";
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        // Locking the cache makes check-and-load one step, so two threads asking for a new path
        // load it once. A failed load is not cached, so the next call tries again; null or empty
        // paths return null.
        synchronized (cache) {
            if (!cache.containsKey(path)) {
                try {
                    cache.put(path, Typeface.createFromAsset(c.getAssets(), "fonts/" + path));
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + path + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(path);
        }
    }
}
