package com.obvevia.militarygps.gps_stamp_camera.weather;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the app's Volley request queue, made once by initVolley (HttpURLConnection network, disk
 * cache in the app's cache folder).
 */
public class GPSStampCameraVolleyRequestHelper {

    public static RequestQueue requestQueue;

    public static void initVolley(Context context) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
    }
}
