/*
 * Keeps an in-memory list of absolute paths for the files in a named folder under the public
 * Pictures directory. List indexes serve as adapter positions for the photo lookups.
 * initPhotosPaths builds the list from disk and creates the folder when it is missing. addPhoto
 * and deleteFile then change only the list, and the getters read it by position.
 */
package com.obvevia.militarygps.direction_camera.common;

import android.app.Application;
import android.os.Environment;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;

import java.io.File;
import java.util.ArrayList;

public class FileManager extends Application {

    /**
     * Set when a list entry is removed, so other code can tell the list has changed.
     */
    public boolean fileDeleted = false;


    private ArrayList<String> arrFiles = new ArrayList<>();
    private DirectionCameraPrepareActivity context;

    public FileManager(DirectionCameraPrepareActivity context) {
        this.context = context;
    }


    public void initPhotosPaths() {
        try {
            // Clearing first makes a repeated call rebuild the list instead of appending
            // duplicates.
            arrFiles.clear();
            File direcotry = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.direction_camera_folder_name));
            if (!direcotry.exists()) {
                direcotry.mkdirs();
            } else {
                // listFiles returns null on an I/O error, which leaves the list empty. File order
                // is whatever the file system gives.
                File[] files = direcotry.listFiles();
                if (files != null) {
                    for (File file : files) {
                        arrFiles.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void addPhoto(File file) {
        try {
            arrFiles.add(file.toString());
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void deleteFile(int itemPosition) {
        try {
            // The flag is set before removal, so it is true even when the position is out of range
            // and remove throws into the catch. The file on disk is not touched here.
            fileDeleted = true;
            arrFiles.remove(itemPosition);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public String getLastPhotoUri() {
        // With an empty list this passes -1, which getUriForPosition answers with null before
        // indexing.
        return getUriForPosition(arrFiles.size() - 1);
    }

    public String getUriForPosition(int adapterPosition) {
        // Only the empty case is guarded; a position past the end of a non-empty list throws
        // IndexOutOfBoundsException to the caller.
        if (arrFiles.isEmpty()) return null;
        return "file:///" + arrFiles.get(adapterPosition);
    }

    public String getPath(int adapterPosition) {
        if (arrFiles.isEmpty()) return null;
        return arrFiles.get(adapterPosition);
    }

    public int getFilesCount() {
        return arrFiles.size();
    }
}
