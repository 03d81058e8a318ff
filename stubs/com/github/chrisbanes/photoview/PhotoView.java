/*
 * Replacement for PhotoView 2.x's PhotoView (com.github.chrisbanes.photoview, served only from
 * JitPack): an ImageView that zooms in about the tapped point on a double tap and back out on the
 * next one; a single tap reports where on the picture it fell and counts as a click.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float ZOOM = 2.5f;

    private final GestureDetector gestures;
    private final ScaleType baseScaleType;
    private OnPhotoTapListener photoTapListener;
    private boolean zoomed;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseScaleType = getScaleType();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                photoTap(e.getX(), e.getY());
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                toggleZoom(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /**
     * Only taps and double taps do anything here; a pinch or drag changes nothing, unlike
     * PhotoView, which zooms on a pinch and pans a zoomed picture on a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    /**
     * This toggles one fixed zoom, unlike PhotoView, whose double tap steps through its medium and
     * maximum scales before going back.
     */
    private void toggleZoom(float x, float y) {
        if (zoomed) {
            setScaleType(baseScaleType);
        } else {
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postScale(ZOOM, ZOOM, x - getPaddingLeft(), y - getPaddingTop());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
        zoomed = !zoomed;
    }

    private void photoTap(float x, float y) {
        Drawable drawable = getDrawable();
        if (photoTapListener == null || drawable == null) return;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        if (shown.contains(x, y)) {
            photoTapListener.onPhotoTap(this, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
        }
    }
}
