package com.obvevia.militarygps.speedometer_gps_tools.common;

public class Enums {
    /**
     * Message kinds carried by TaskInfo. The ...Done kinds are the answers to GetAddress,
     * GetWeather and GetAltitude, named by the asker in the request.
     */
    public enum LiveDataMsg
    {
        SMS,
        Share,
        ShowToastMsg,
        GetAddress,
        GetAddressDualMapDone,
        GetAddressCrossPointDone,
        GetAddressYourLocationDone,
        GetWeather,
        GetWeatherCrossPointDone,
        GetWeatherYourLocationDone,
        GetWeatherDroppedPinDone,
        GetAltitude,
        GetAltitudeCrossPointDone,
        GetAltitudeDroppedPinDone,
        UpdateUnits,
        Navigate,
        PrepareNavigate,
        RemovePinsFromMap,
        Rename,
        RenameDone,
        Delete,
    }
}
