/*
 * Loads fonts from the assets "fonts" folder by file name and caches each one for reuse across
 * callers. Loading and lookup run under a lock on the cache.
 */
package com.obvevia.militarygps.night_mode_zoom.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
	private static final String TAG = "Info";
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	
	public static Typeface get(Context c, String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				try {
					Typeface t = Typeface.createFromAsset(c.getAssets(), "fonts/" + name);
					cache.put(name, t);
				} catch (Exception e) {
					Log.e(TAG, "Could not get typeface '" + name + "' because " + e.getMessage());
					return null;
				}
			}
			return cache.get(name);
		}
	}
}
