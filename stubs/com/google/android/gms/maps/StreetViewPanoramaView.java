/*
 * Stand-in for Google Maps' StreetViewPanoramaView (Play services, not on these machines): a view
 * that shows its panorama plainly (sky and ground, a north mark where north lies in a 90° field of
 * view, the position and bearing as text) and turns the camera under a sideways drag.
 * getStreetViewPanoramaAsync answers on the main thread once onCreate has been called.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StreetViewPanoramaView extends FrameLayout {

    private final StreetViewPanorama panorama = new StreetViewPanorama(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created, resumed;
    private float lastX;

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnStreetViewPanoramaReadyCallback callback : waiting) getStreetViewPanoramaAsync(callback);
        waiting.clear();
    }

    /** The panorama is drawn while resumed; before that only its sky and ground. */
    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
        invalidate();
    }

    /** Ends the panorama: no later getStreetViewPanoramaAsync is answered and nothing more is drawn. */
    public void onDestroy() {
        created = false;
        onPause();
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (created) main.post(() -> callback.onStreetViewPanoramaReady(panorama));
        else waiting.add(callback);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(0xff9cc8ee);
        paint.setColor(0xff8c8a7a);
        canvas.drawRect(0, h / 2f, w, h, paint);
        if (!resumed || panorama.location == null) return;
        float bearing = panorama.camera.bearing;
        float north = ((-bearing % 360f) + 540f) % 360f - 180f;
        paint.setColor(Color.WHITE);
        if (Math.abs(north) <= 45f) canvas.drawText("N", w / 2f + north / 90f * w, h / 2f - paint.getTextSize(), paint);
        LatLng at = panorama.location.position;
        canvas.drawText(String.format(Locale.US, "%.6f, %.6f  %.0f°", at.latitude, at.longitude, bearing),
                w / 2f, h - paint.getTextSize(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (getWidth() > 0) panorama.turnBy((lastX - event.getX()) * 90f / getWidth());
                lastX = event.getX();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
