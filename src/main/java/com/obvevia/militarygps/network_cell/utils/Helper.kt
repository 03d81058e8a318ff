/*
 * Holds the cell map's permission request codes and asks for the location permissions it needs.
 */
package com.obvevia.militarygps.network_cell.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Helper {
    /**
     * Codes that let onRequestPermissionsResult tell which request answered; only
     * ALL_PERMISSIONS_REQUEST_CODE is sent here.
     */
    const val ALL_PERMISSIONS_REQUEST_CODE = 1000
    const val READ_STATE_PERMISSION_REQUEST_CODE = 1001
    const val LOCATION_PERMISSION_REQUEST_CODE = 1002

    /**
     * Asks for the permissions the cell map needs that are not granted yet.
     */
    fun requestAllPermissions(activity: Activity) {
        // Keeps only permissions not granted yet; when both are granted no dialog is shown.
        val missing = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), ALL_PERMISSIONS_REQUEST_CODE)
        }
    }
}
