/*
 * Wraps the static android.hardware.Camera calls: counting cameras, opening one by id, checking
 * whether any camera faces a given way, and copying a camera's facing and sensor orientation into
 * the nested CameraInfo. getCameraDisplayOrientation combines the display's rotation with that
 * copied orientation to get the degrees a preview must turn, and it only reads camera info, so no
 * camera has to be open.
 */
package com.obvevia.militarygps.gps_stamp_camera.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Thin helpers over android.hardware.Camera: counting, facing, opening and the display
 * orientation a preview needs.
 */
public class CameraHelper {

    /**
     * The context is not kept; every method works from the Camera statics or from the activity
     * passed in.
     */
    public CameraHelper(Context context) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Walks ids 0 to count-1 with one reused info object and stops at the first camera of that
     * facing; with no cameras the loop never runs and the result is false.
     */
    private boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * Degrees to turn the preview so it shows upright on the current display rotation; a front
     * camera is mirrored, so its sum is turned the other way.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        CameraInfo info = new CameraInfo();
        getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 on a display turned 90 gives (270 + 90) % 360 = 0.
            result = (info.orientation + degrees) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo: a back sensor at 90 on a
            // display at 270 gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public static class CameraInfo {
        public int facing;
        public int orientation;
    }
}
