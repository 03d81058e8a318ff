package com.obvevia.militarygps.binoculars.utils;

import android.app.Activity;

/**
 * The binoculars' camera: the direction camera's loader (one open android.hardware.Camera handed
 * to the GPUImageView, front/back switching, photo/video focus modes, saved camera id).
 */
public class CameraLoader extends com.obvevia.militarygps.direction_camera.utils.CameraLoader {

    public CameraLoader(Activity activity) {
        super(activity);
    }
}
