/*
 * setDegrees stores the roll and redraws. onDraw maps angle to height linearly, with 0° at
 * mid-height and ±RANGE at the top and bottom edges, then draws the pointer across the full width
 * over the scale.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vertical roll level: a scale from -45° (bottom) to +45° (top) with a tick every 5°, and a
 * pointer at the roll set by setDegrees, held at the ends of the scale beyond them.
 */
public class RollerViewLeft extends View {

    private static final float RANGE = 45;

    private float degrees = 0;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RollerViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(density);
        pointerPaint.setColor(Color.parseColor("#0083FE"));
        pointerPaint.setStrokeWidth(3 * density);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;
        for (int deg = (int) -RANGE; deg <= RANGE; deg += 5) {
            // For example, height 200 and deg 15 give y = 100 − 15/45·100 ≈ 66.7, and deg −45
            // gives 200.
            float y = height / 2f - deg / RANGE * (height / 2f);
            // Ticks are full width at 0°, 60% of the width at other multiples of 15 and 35%
            // elsewhere.
            float length = deg == 0 ? width : (deg % 15 == 0 ? width * 0.6f : width * 0.35f);
            canvas.drawLine(0, y, length, y, linePaint);
        }
        // A roll of 60 is clamped to 45 and drawn at y = 0, the top edge.
        float shown = Math.max(-RANGE, Math.min(RANGE, degrees));
        float y = height / 2f - shown / RANGE * (height / 2f);
        canvas.drawLine(0, y, width, y, pointerPaint);
    }
}
