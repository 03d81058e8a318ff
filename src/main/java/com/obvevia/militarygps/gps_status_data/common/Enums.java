package com.obvevia.militarygps.gps_status_data.common;

public class Enums {
    /**
     * Message kinds carried by TaskInfo between GPSStatusDataPrepareActivity and its fragments.
     */
    public enum LiveDataMsg
    {
        UpdateLocationInfo,
        Copy,
        PrepareShare,
        ShowToastMsg,
        Share,
        Save,
        GPSDisabled,
        PermissionGranted,
        UpdateSatelDialogSatelInfo,
        UpdateSatelDialogDeclinAccurInfo,
        UpdateSatelDialogDopInfo,
    }
}
