/*
 * Stand-in for Google Maps' StreetViewPanorama (Play services, not on these machines): the panorama
 * shown by a StreetViewPanoramaView. It keeps its position and camera; a new position makes a
 * StreetViewPanoramaLocation there (no imagery is held, so it has no links to neighbours) and tells
 * the change listener on the main thread; turning the view tells the camera change listener.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    private final StreetViewPanoramaView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    StreetViewPanoramaLocation location;
    StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f);
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;

    StreetViewPanorama(StreetViewPanoramaView view) {
        this.view = view;
    }

    /** Moves to {@code position}; the change listener hears of the new location (null for no position). */
    public void setPosition(LatLng position) {
        final StreetViewPanoramaLocation moved = position == null ? null
                : new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], position);
        location = moved;
        view.invalidate();
        main.post(() -> {
            if (location == moved && changeListener != null) changeListener.onStreetViewPanoramaChange(moved);
        });
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** A drag on the view turns the camera by {@code degrees} (clockwise). */
    void turnBy(float degrees) {
        camera = new StreetViewPanoramaCamera(camera.bearing + degrees);
        view.invalidate();
        if (cameraChangeListener != null) cameraChangeListener.onStreetViewPanoramaCameraChange(camera);
    }
}
