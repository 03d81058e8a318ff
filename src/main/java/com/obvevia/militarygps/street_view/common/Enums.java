package com.obvevia.militarygps.street_view.common;

public class Enums {
    /**
     * Message kinds carried by TaskInfo. The Get* requests carry the kind of their reply.
     */
    public enum LiveDataMsg {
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
