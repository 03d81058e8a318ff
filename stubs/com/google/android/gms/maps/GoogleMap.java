/*
 * Stand-in for Google Maps' GoogleMap (Play services, not on these machines): the map shown by a
 * MapView. It keeps what the app puts on it (markers, lines, camera, map type, style, UI settings,
 * the my-location layer, listeners, the info window adapter), works out its projection from the
 * camera and the view size, moves the camera at once or in a short animation on the main thread
 * (telling the move, change and idle listeners), and answers taps from its view: a tap on a marker
 * goes to the marker click listener and, unless that consumes it, opens the marker's info window.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final int ANIMATION_STEPS = 10, ANIMATION_STEP_MS = 25;

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    /** Makes the view shown over a marker: the whole window, or else its contents inside the default frame. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private int cameraMoves;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private Integer styleColor;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    //////////////////////////////////// Camera ////////////////////////////////////

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once; the move, change and idle listeners hear of it on the main thread. */
    public void moveCamera(CameraUpdate update) {
        final int move = ++cameraMoves;
        setCamera(update.apply(camera));
        main.post(() -> {
            if (move != cameraMoves) return;
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            cameraSettled();
        });
    }

    /** Moves the camera in a few steps on the main thread, telling the move listener at each step. */
    public void animateCamera(CameraUpdate update) {
        final CameraPosition from = camera, to = clamp(update.apply(camera));
        final int move = ++cameraMoves;
        main.post(new Runnable() {
            int step;

            @Override
            public void run() {
                if (move != cameraMoves) return;
                step++;
                setCamera(step >= ANIMATION_STEPS ? to : between(from, to, step / (float) ANIMATION_STEPS));
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
                if (step < ANIMATION_STEPS) main.postDelayed(this, ANIMATION_STEP_MS);
                else cameraSettled();
            }
        });
    }

    private static CameraPosition clamp(CameraPosition p) {
        if (p.zoom >= MIN_ZOOM && p.zoom <= MAX_ZOOM) return p;
        return new CameraPosition.Builder().target(p.target).zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)))
                .tilt(p.tilt).bearing(p.bearing).build();
    }

    private static CameraPosition between(CameraPosition a, CameraPosition b, float t) {
        double dLng = b.target.longitude - a.target.longitude;
        dLng -= Math.floor(dLng / 360.0 + 0.5) * 360.0;
        float dBearing = b.bearing - a.bearing;
        dBearing -= (float) Math.floor(dBearing / 360f + 0.5f) * 360f;
        return new CameraPosition.Builder()
                .target(new LatLng(a.target.latitude + (b.target.latitude - a.target.latitude) * t, a.target.longitude + dLng * t))
                .zoom(a.zoom + (b.zoom - a.zoom) * t)
                .tilt(a.tilt + (b.tilt - a.tilt) * t)
                .bearing(a.bearing + dBearing * t)
                .build();
    }

    private void setCamera(CameraPosition position) {
        camera = clamp(position);
        view.cameraChanged();
    }

    void cameraSettled() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /** A drag on the view: the ground under the view moves by (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        ++cameraMoves;
        LatLng target = getProjection().fromScreen(viewWidth() / 2f + dx, viewHeight() / 2f + dy);
        setCamera(new CameraPosition.Builder().target(target)
                .zoom(camera.zoom).tilt(camera.tilt).bearing(camera.bearing).build());
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    void gestureEnded() {
        cameraSettled();
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight());
    }

    private int viewWidth() {
        DisplayMetrics m = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? view.getWidth() : m.widthPixels;
    }

    private int viewHeight() {
        DisplayMetrics m = view.getResources().getDisplayMetrics();
        return view.getHeight() > 0 ? view.getHeight() : m.heightPixels;
    }

    //////////////////////////////////// Look ////////////////////////////////////

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** Sets (or with null, removes) the style; false, leaving the style as it was, if its JSON is not a style. */
    public boolean setMapStyle(MapStyleOptions style) {
        Integer color = null;
        if (style != null) {
            try {
                JSONArray rules = new JSONArray(style.getJson());
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    String feature = rule.optString("featureType", "all"), element = rule.optString("elementType", "all");
                    JSONArray stylers = rule.optJSONArray("stylers");
                    if (stylers == null || !(feature.equals("all") || feature.equals("landscape"))
                            || !(element.equals("all") || element.startsWith("geometry"))) continue;
                    for (int j = 0; j < stylers.length(); j++) {
                        String c = stylers.getJSONObject(j).optString("color", null);
                        if (c != null) color = Color.parseColor(c);
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                return false;
            }
        }
        this.style = style;
        styleColor = color;
        view.invalidate();
        return true;
    }

    /** The ground colour the view paints: the map type's, or on a normal map the style's. */
    int backgroundColor() {
        switch (mapType) {
            case MAP_TYPE_NONE: return 0xfff0f0f0;
            case MAP_TYPE_SATELLITE: return 0xff2f3d2a;
            case MAP_TYPE_HYBRID: return 0xff3a4632;
            case MAP_TYPE_TERRAIN: return 0xffdce3c6;
            default: return style != null && styleColor != null ? styleColor : 0xfff2efe9;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last known fix (GPS, else network) while the my-location layer is on; otherwise null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Draws the view into a bitmap and hands it over on the main thread (null while the view has no size). */
    public void snapshot(SnapshotReadyCallback callback) {
        main.post(() -> {
            Bitmap bitmap = null;
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            }
            callback.onSnapshotReady(bitmap);
        });
    }

    //////////////////////////////////// Markers and lines ////////////////////////////////////

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::markerChanged);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    /** Removes every marker and line (and the open info window). */
    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        view.showInfoWindow(null, null);
        view.invalidate();
    }

    /** A marker of this map changed; one info window at most is open, built anew each time it is shown. */
    private void markerChanged(Marker marker) {
        if (!markers.contains(marker)) return;
        if (marker.isInfoWindowShown()) {
            Marker old = infoWindowMarker;
            infoWindowMarker = marker;
            if (old != null && old != marker) old.hideInfoWindow();
            view.showInfoWindow(marker, infoWindowView(marker));
        } else if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            view.showInfoWindow(null, null);
        }
        view.invalidate();
    }

    private View infoWindowView(final Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) window = framed(contents);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            window = framed(title);
        }
        if (window == null) return null;
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        return window;
    }

    private View framed(View contents) {
        if (contents.getParent() instanceof ViewGroup) ((ViewGroup) contents.getParent()).removeView(contents);
        FrameLayout frame = new FrameLayout(view.getContext());
        int pad = Math.round(8 * view.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    /** A tap on the view at (x, y): on a marker (the top one within reach) or else on the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) continue;
            PointF at = projection.toScreen(marker.getPosition());
            if (Math.hypot(at.x - x, at.y - y) > reach) continue;
            if ((markerClickListener == null || !markerClickListener.onMarkerClick(marker)) && markers.contains(marker)) {
                marker.showInfoWindow();
                animateCamera(new CameraUpdate(null, marker.getPosition(), Float.NaN, 0f));
            }
            return;
        }
        if (infoWindowMarker != null) infoWindowMarker.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreen(x, y));
    }

    //////////////////////////////////// Listeners ////////////////////////////////////

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }
}
