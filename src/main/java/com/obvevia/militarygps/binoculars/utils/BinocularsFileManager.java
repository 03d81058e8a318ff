package com.obvevia.militarygps.binoculars.utils;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;

/**
 * Singleton list of absolute paths in the binoculars' picture folder, newest first. Videos are
 * the .mp4 files; every other file counts as a photo.
 */
public class BinocularsFileManager extends GPSStampCameraFileManager {

    private static BinocularsFileManager instance = null;

    public static BinocularsFileManager getInstance() {
        if (instance == null) {
            instance = new BinocularsFileManager();
        }
        return instance;
    }

    @Override
    protected String getFolderName() {
        return NVApplication.getContext().getString(R.string.binoculars_folder_name);
    }

    public String getLastPhotoUri() {
        return getNewPhotoUri();
    }

    public int getVideosCount() {
        int count = 0;
        for (int i = 0; i < getFilesCount(); i++)
            if (getPath(i).toLowerCase().endsWith(".mp4")) count++;
        return count;
    }

    public int getPhotosCount() {
        return getFilesCount() - getVideosCount();
    }
}
