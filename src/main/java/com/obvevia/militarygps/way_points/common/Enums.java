package com.obvevia.militarygps.way_points.common;

public class Enums {
    /**
     * Message kinds carried by TaskInfo on the host activity's task bus.
     */
    public enum LiveDataMsg
    {
        NextPage,
        PreviousPage,
        IntroFinished,
        UpdateUnits,
        UpdateScreenTimeOut,
        UpdatePinColor,
        UpdateLocationFormat,
    }
}
