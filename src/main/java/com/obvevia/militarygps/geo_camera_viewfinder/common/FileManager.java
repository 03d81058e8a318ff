package com.obvevia.militarygps.geo_camera_viewfinder.common;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;

/**
 * The list of photo paths in Pictures/<geo_camera_folder_name>, newest first.
 */
public class FileManager extends GPSStampCameraFileManager {

    private GeoCameraPrepareActivity context;

    public FileManager(GeoCameraPrepareActivity context) {
        this.context = context;
    }

    @Override
    protected String getFolderName() {
        return context.getString(R.string.geo_camera_folder_name);
    }

    /**
     * The newest photo, or null when there is none.
     */
    public String getLastPhotoUri() {
        return getNewPhotoUri();
    }
}
