package com.obvevia.militarygps.night_mode_zoom.utils;

import android.app.Activity;

/**
 * The night mode's camera: opens, switches and releases the camera and hands its preview to the
 * GPUImageView, as the direction camera's loader does.
 */
public class CameraLoader extends com.obvevia.militarygps.direction_camera.utils.CameraLoader {

    public CameraLoader(Activity activity) {
        super(activity);
    }
}
