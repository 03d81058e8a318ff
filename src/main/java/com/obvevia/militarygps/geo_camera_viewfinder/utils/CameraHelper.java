/*
 * Keeps the viewfinder activity it is given and has no other state or behaviour.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.utils;

import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;

public class CameraHelper {

    private GeoCameraPrepareActivity context;

    public CameraHelper(GeoCameraPrepareActivity context) {
        this.context = context;
    }
}
