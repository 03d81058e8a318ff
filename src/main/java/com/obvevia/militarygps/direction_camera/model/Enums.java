/*
 * Message kinds that TaskInfo carries and observers switch on.
 */
package com.obvevia.militarygps.direction_camera.model;

public class Enums {
    public enum LiveDataMsg
    {
        UpdateCoordinates,
        Share,
        SMS,
        GalleryUpdated,
        Undefined,
    }
}
