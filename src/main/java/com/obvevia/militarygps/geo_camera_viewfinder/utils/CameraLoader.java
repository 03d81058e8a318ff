package com.obvevia.militarygps.geo_camera_viewfinder.utils;

import android.app.Activity;

/**
 * Opens the back camera into the viewfinder's GPUImageView, as the direction camera does.
 */
public class CameraLoader extends com.obvevia.militarygps.direction_camera.utils.CameraLoader {

    public CameraLoader(Activity activity) {
        super(activity);
    }
}
