/*
 * Draws a red stroked arc that starts at the top of the view and sweeps by the signed difference
 * between a fixed start heading and the current heading. setStartAngle fixes the start and the
 * drawing rectangle; each setEndAngle call turns a new heading into a sweep and redraws.
 */
package com.obvevia.militarygps.gps_stamp_camera.newUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

public class ArcView extends View {
    private Paint paint;
    private RectF rect;
    private int color;
    private float startAngle, endAngle;

    public ArcView(Context context) {
        super(context);
        init();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        color = Color.RED;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(GPSStampCameraAppManager.getInstance().pxFromDp(5.2f));
        paint.setColor(color);
        rect = new RectF();
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float sAngle) {
        startAngle = sAngle;
        // Insets the rectangle by half the 5.2 dp stroke so the stroke stays inside the view. It
        // reads the current size, so it must be called after layout; until then the rectangle is
        // empty and nothing shows.
        rect.top = GPSStampCameraAppManager.getInstance().pxFromDp(2.6f);
        rect.left = GPSStampCameraAppManager.getInstance().pxFromDp(2.6f);
        rect.right = getWidth() - GPSStampCameraAppManager.getInstance().pxFromDp(2.6f);
        rect.bottom = getHeight() - GPSStampCameraAppManager.getInstance().pxFromDp(2.6f);
    }

    public void setEndAngle(float eAngle) {
        // Stores a sweep, not an angle: start minus heading modulo 360, folded into -180..180.
        // Start 10 and heading 350 give 20; start 350 and heading 10 give 340, folded to -20;
        // equal values give 360, folded to 0.
        if (startAngle > eAngle) {
            endAngle = startAngle - eAngle;
        } else {
            endAngle = (360 - eAngle + startAngle);
        }
        if (endAngle > 180) {
            endAngle = endAngle - 360;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In Canvas terms 270 is the top, since 0 is three o'clock and angles grow clockwise; a
        // positive sweep draws clockwise.
        canvas.drawArc(rect, 270, endAngle, false, paint);
    }
}
