/*
 * Keeps an in-memory list of media file paths for the night-mode album under the public Pictures
 * folder, shared through a lazily created singleton. initPhotosPaths reloads the list from disk.
 * addPhoto and addVideo insert at the front. The getters read by index, so index 0 holds the
 * latest added entry or, after a reload, the greatest path in descending string order. deleteFile
 * only edits the list and sets fileDeleted, which nothing in this class resets.
 */
package com.obvevia.militarygps.night_mode_zoom.utils;

import android.os.Environment;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class NightModeFileManager {
	
	private static NightModeFileManager instance;
	private ArrayList<String> arrFiles = new ArrayList<>();
	public boolean fileDeleted = false;
	
	public static NightModeFileManager getInstance() {
		if (instance == null) {
			instance = new NightModeFileManager();
		}
		return instance;
	}
	
	public String getFilesPath() {
		return NVApplication.getContext().getApplicationContext().getFilesDir().toString();
	}
	
	public static String createFileNameFromUrl(String url) {
		if (url == null) {
			return "";
		}
		
		return url.replaceAll("[^a-zA-Z0-9]", "");
	}
	
	// obtain photos from device
	public void initPhotosPaths() {
		arrFiles.clear();
		
		File albumPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				NVApplication.getContext().getString(R.string.night_mode_folder_name));
		// A missing folder is created and the list stays empty.
		if (!albumPath.exists()) {
			albumPath.mkdirs();
		} else {
			File[] files = albumPath.listFiles();
			if (files != null) {
				for (File file : files) {
					arrFiles.add(file.getAbsolutePath());
				}
			}
			Collections.sort(arrFiles, Collections.reverseOrder());
		}
	}
	
	public void addPhoto(File newFile) {
		arrFiles.add(0, newFile.toString());
	}
	
	public void addVideo(File newFile) {
		arrFiles.add(0, newFile.getAbsolutePath());
	}
	
	public void deleteFile(int index) {
		fileDeleted = true;
		arrFiles.remove(index);
	}
	
	public String getNewPhotoUri() {
		return getUriForPosition(0);
	}
	
	public String getUriForPosition(int index) {
		// Returns null only for an empty list; a bad index on a non-empty list throws
		// IndexOutOfBoundsException.
		if (arrFiles.isEmpty()) {
			return null;
		}
		return "file:///" + arrFiles.get(index);
	}
	
	public String getPath(int position) {
		if (arrFiles.isEmpty()) {
			return null;
		} else {
			return arrFiles.get(position);
		}
	}
	
	public int getFilesCount() {
		return arrFiles.size();
	}
}
