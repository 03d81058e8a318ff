/*
 * Keeps an in-memory list of absolute paths for the files in the app's folder under the public
 * Pictures directory. initPhotosPaths() rebuilds the list from disk, add and delete calls then
 * change only that list, and the getters read positions from it. The list lives in one shared
 * instance, so callers see the same order and positions.
 */
package com.obvevia.militarygps.gps_stamp_camera.utils;

import android.os.Environment;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GPSStampCameraFileManager {

    private static GPSStampCameraFileManager instance = null;
    /**
     * Position 0 is the entry shown as the newest.
     */
    private ArrayList<String> arrFiles = new ArrayList<>();

    public boolean fileDeleted = false;

    public static GPSStampCameraFileManager getInstance() {
        if (instance == null) {
            instance = new GPSStampCameraFileManager();
        }
        return instance;
    }


    public String getFilesPath() {
        return NVApplication.getContext().getApplicationContext().getFilesDir().toString();
    }

    public static String createFileNameFromUrl(String url) {
        if (url == null) return "";
        return url.replaceAll("[^a-zA-Z0-9]", "");
    }


    //region PHOTOS HANDLERS

    public void initPhotosPaths() {
        arrFiles.clear();

        // If the folder is missing it is created and the method returns with the list still empty.
        File subFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getFolderName());
        if (!subFolder.exists()) {
            subFolder.mkdirs();
            return;
        }

        // get files from subfolder
        File[] files = subFolder.listFiles();

        if (files != null)
            for (File file : files)
                arrFiles.add(file.getAbsolutePath());

        // Sorts paths in descending string order, so names that begin with a later timestamp come
        // first.
        Collections.sort(arrFiles, Collections.<String>reverseOrder());
    }


    protected String getFolderName() {
        return NVApplication.getContext().getString(R.string.gps_stamp_camera_folder_name);
    }

    /**
     * A null file triggers a full rescan instead of an insert.
     */
    public void addPhoto(File file) {
        if (file == null) {
            initPhotosPaths();
            return;
        }
        arrFiles.add(0, file.toString());
    }

    public void addVideo(File file) {
        if (file == null) {
            initPhotosPaths();
            return;
        }
        arrFiles.add(0, file.getAbsolutePath());
    }

    /**
     * Removes only the list entry; nothing on disk is touched here. The flag is set but never
     * cleared in this class.
     */
    public void deleteFile(int position) {
        fileDeleted = true;
        arrFiles.remove(position);
    }

    public String getNewPhotoUri() {
        return getUriForPosition(0);
    }

    /**
     * Only an empty list is checked; on a non-empty list a position past the end throws
     * IndexOutOfBoundsException.
     */
    public String getUriForPosition(int position) {
        if (arrFiles.isEmpty()) return null;
        return "file:///" + arrFiles.get(position);
    }

    public String getPath(int position) {
        if (arrFiles.isEmpty()) return null;
        // Unlike getUriForPosition, an out-of-range position returns null.
        if (arrFiles.size() <= position)
            return null;
        return arrFiles.get(position);
    }

    public int getFilesCount() {
        return arrFiles.size();
    }

//    endregion
}
