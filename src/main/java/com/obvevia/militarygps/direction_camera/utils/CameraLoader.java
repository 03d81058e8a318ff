/*
 * Wraps the legacy android.hardware.Camera API around a GPUImageView preview. openCamera opens the
 * camera for currentCameraId, sets continuous-picture focus and any stored white balance, then
 * hands the camera to GPUImage with a display rotation and front-camera mirroring. White balance
 * and exposure are kept per camera id in maps, and saveState and restoreState copy them, with the
 * camera id, to and from UserDefaults. setGpuImageView must be called before openCamera, and
 * restoreState must run first if the saved camera id is to be used.
 */
package com.obvevia.militarygps.direction_camera.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraLoader {
    /**
     * Null until openCamera succeeds and again after releaseCamera, which is why the support
     * checks test it before reading parameters.
     */
    private Camera camera;
    /**
     * Ranges over 0 to NumberOfCameras - 1 and is the key into both maps; it stays 0 until
     * restoreState or switchCamera changes it.
     */
    private int currentCameraId;
    public final int NumberOfCameras;
    /**
     * Keyed by camera id, but saveState and restoreState only carry ids 0 and 1.
     */
    private final HashMap<Integer,String> currentWhiteBalances = new HashMap<>();
    private final HashMap<Integer,Integer> currentExposures = new HashMap<>();

    private GPUImageView gpuImageView;
    private Activity activity;

    public CameraLoader(Activity activity) {
        this.activity = activity;
        this.NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera(){
        if (this.camera != null) {
            // The preview callback is detached before release so the camera no longer delivers
            // frames to it.
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }
    }

    public void switchCamera(){
        if (this.NumberOfCameras > 1) {
            releaseCamera();
            // Wraps around to the first camera: with 3 cameras, id 2 becomes (2 + 1) % 3 = 0.
            this.currentCameraId = (this.currentCameraId + 1) % this.NumberOfCameras;
            openCamera();
        }
    }

    public void openCamera(){
        try {
            this.camera = Camera.open(this.currentCameraId);
        } catch (Exception e) {
            Toast.makeText(this.activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        Camera.Parameters params = this.camera.getParameters();
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // Applied only when the device lists white balance modes and a non-empty value is stored
        // for this id; restoreState stores "" when nothing was saved, which skips this step.
        if (supportWhiteBalance() && this.currentWhiteBalances.get(this.currentCameraId) != null && !this.currentWhiteBalances.get(this.currentCameraId).isEmpty()){
            params.setWhiteBalance(this.currentWhiteBalances.get(this.currentCameraId));
        }
        this.camera.setParameters(params);

        int angle = getCameraDisplayOrientation(this.activity, this.currentCameraId);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(this.currentCameraId, cameraInfo);
        // Front-facing previews are mirrored horizontally; back-facing ones are not.
        boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? true : false;
        this.gpuImageView.getGPUImage().setUpCamera(this.camera, angle, flipHorizontal, false);

    }



    /**
     *    Computes the rotation to apply to the camera preview for the current display rotation
     *
     *    @param cameraId This parameter will help to retrieve the camera
     *
     *    @return The angle of the camera will be returned
     * */
    public int getCameraDisplayOrientation(final Activity activity, final int cameraId) {
        // Stays 0 if the rotation matches none of the four Surface constants.
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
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
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // For a front camera with sensor orientation 270 and display rotation 90, (270 + 90) % 360
        // = 0; for a back camera with orientation 90 and rotation 270, (90 - 270 + 360) % 360 =
        // 180, where the + 360 keeps the result non-negative.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return ((cameraInfo.orientation + degrees) % 360);
        } else {// back-facing
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
    }

    public void changeToVideo(){
        // If no camera is open, the exception thrown here is caught and printed and no parameters
        // change.
        try {
            Camera.Parameters params = this.camera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // Focus areas are only touched when the device supports at least one; passing null
            // hands the choice of area back to the camera driver.
            if (params.getMaxNumFocusAreas() > 0){
                params.setFocusAreas(null);
            }

            this.camera.setParameters(params);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as changeToVideo, but with continuous-picture focus for stills.
     */
    public void changeToPhoto(){
        try {
            Camera.Parameters params = this.camera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (params.getMaxNumFocusAreas() > 0){
                params.setFocusAreas(null);
            }
            this.camera.setParameters(params);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean supportWhiteBalance(){
        if (this.camera != null){
            try {
                Camera.Parameters params = this.camera.getParameters();

                List<String> supported = params.getSupportedWhiteBalance();
                // A null or empty list of white balance modes counts as unsupported.
                return supported != null && supported.size() > 0;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

        }

        return false;
    }

    public boolean supportExposure(){
        if (this.camera != null){
            try {
                Camera.Parameters params = this.camera.getParameters();

                // Exposure counts as supported only when both the minimum and the maximum
                // compensation are nonzero; a device reporting 0 and 0 has no compensation range.
                return params.getMinExposureCompensation() != 0 && params.getMaxExposureCompensation() != 0;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Writes white balance and exposure for camera ids 0 and 1, then the current id; putString
     * leaves a key unchanged when the value is null.
     */
    public void saveState(Context context){
        UserDefaults.putString(context, "currentWhiteBalanceCam0", this.currentWhiteBalances.get(0));
        UserDefaults.putString(context, "currentWhiteBalanceCam1", this.currentWhiteBalances.get(1));

        UserDefaults.putInt(context, "currentExposureCam0", this.currentExposures.get(0));
        UserDefaults.putInt(context, "currentExposureCam1", this.currentExposures.get(1));

        UserDefaults.putInt(context, "currentCameraId", this.currentCameraId);
    }

    /**
     * Defaults when nothing is saved: "" for white balance, 0 for exposure and camera 0.
     */
    public void restoreState(Context context){
        this.currentWhiteBalances.put(0, UserDefaults.getString(context,"currentWhiteBalanceCam0", ""));
        this.currentWhiteBalances.put(1, UserDefaults.getString(context,"currentWhiteBalanceCam1", ""));
        this.currentExposures.put(0, UserDefaults.getInt(context,"currentExposureCam0", 0));
        this.currentExposures.put(1, UserDefaults.getInt(context,"currentExposureCam1", 0));
        this.currentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
    }

    /**
     * Stored under the current camera id, so a value set after switchCamera belongs to the newly
     * opened camera.
     */
    public void setCurrentWhiteBalance(String currentWhiteBalance) {
        this.currentWhiteBalances.put(this.currentCameraId, currentWhiteBalance);
    }

    public int getCurrentExposure() {
        return this.currentExposures.get(this.currentCameraId);
    }

    public void setCurrentExposure(int currentExposure) {
        this.currentExposures.put(this.currentCameraId, currentExposure);
    }
}
