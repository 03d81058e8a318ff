/*
 * Stand-in for Google Maps' MapView (Play services, not on these machines): a FrameLayout that shows
 * its GoogleMap plainly (the ground colour of the map type or style, the lines, a dot per marker, a
 * blue dot for the my-location layer, a small compass while turned or tilted, and the open info
 * window over its marker), pans the camera under a drag and hands taps to the map.
 * getMapAsync answers on the main thread once onCreate has been called; once the map is made and
 * laid out it reports one camera idle, as a loaded map does before any move.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final String CAMERA_STATE = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private boolean created, resumed, dragging, settledOnce;
    private float downX, downY, lastX, lastY;
    private View infoWindow;
    private Marker infoWindowMarker;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    //////////////////////////////////// Lifecycle ////////////////////////////////////

    /** Creates the map (with the camera saved in the bundle, if any) and answers waiting getMapAsync calls. */
    public void onCreate(Bundle savedInstanceState) {
        double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_STATE);
        if (c != null && c.length == 5) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(c[0], c[1])).zoom((float) c[2]).tilt((float) c[3]).bearing((float) c[4]).build()));
        }
        created = true;
        for (OnMapReadyCallback callback : waiting) getMapAsync(callback);
        waiting.clear();
    }

    /** The map is drawn while resumed; before that, and after a pause, only its ground colour. */
    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
        invalidate();
    }

    /** Ends the map: no later getMapAsync is answered and nothing more is drawn. */
    public void onDestroy() {
        created = false;
        onPause();
    }

    void saveCamera(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(CAMERA_STATE, new double[]{c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing});
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) main.post(() -> callback.onMapReady(map));
        else waiting.add(callback);
    }

    //////////////////////////////////// Drawing ////////////////////////////////////

    void cameraChanged() {
        invalidate();
        if (infoWindow != null) requestLayout();
    }

    /** Shows {@code window} over {@code marker}, in place of the one shown before (null: none). */
    void showInfoWindow(Marker marker, View window) {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = window;
        infoWindowMarker = marker;
        if (window != null) addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (created && !settledOnce && getWidth() > 0) {
            settledOnce = true;
            main.post(map::cameraSettled);
        }
        if (infoWindow == null) return;
        PointF at = map.getProjection().toScreen(infoWindowMarker.getPosition());
        int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
        int x = Math.round(at.x - w / 2f), y = Math.round(at.y - h - 12 * density);
        infoWindow.layout(x, y, x + w, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.backgroundColor());
        if (!resumed) return;
        Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            if (!line.isVisible() || line.getPoints().size() < 2) continue;
            Path path = new Path();
            for (LatLng point : line.getPoints()) {
                PointF at = projection.toScreen(point);
                if (path.isEmpty()) path.moveTo(at.x, at.y);
                else path.lineTo(at.x, at.y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        for (Marker marker : map.markers) {
            if (marker.isVisible()) dot(canvas, projection.toScreen(marker.getPosition()), 0xffe53935);
        }
        Location me = map.getMyLocation();
        if (me != null) dot(canvas, projection.toScreen(new LatLng(me.getLatitude(), me.getLongitude())), 0xff1e88e5);
        CameraPosition camera = map.getCameraPosition();
        if (map.getUiSettings().compassEnabled && (camera.bearing != 0 || camera.tilt != 0)) {
            float r = 16 * density, cx = 12 * density + r, cy = cx;
            double b = Math.toRadians(camera.bearing);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(0xffe53935);
            paint.setStrokeWidth(3 * density);
            canvas.drawLine(cx, cy, cx - (float) Math.sin(b) * r * 0.8f, cy - (float) Math.cos(b) * r * 0.8f, paint);
        }
    }

    private void dot(Canvas canvas, PointF at, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(at.x, at.y, 7 * density, paint);
        paint.setColor(color);
        canvas.drawCircle(at.x, at.y, 5 * density, paint);
    }

    //////////////////////////////////// Touch ////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && map.getUiSettings().scrollGesturesEnabled && Math.hypot(x - downX, y - downY) > touchSlop)
                    dragging = true;
                if (dragging) {
                    map.panBy(lastX - x, lastY - y);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) map.gestureEnded();
                else if (Math.hypot(x - downX, y - downY) <= touchSlop) map.tap(x, y);
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.gestureEnded();
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
