/*
 * Calling setDegrees or setRangeDegrees stores the value and redraws. onDraw walks in 5° steps
 * from degrees − range/2 to degrees + range/2 and turns each angle into an x position, so the
 * current heading always lands at mid-width. Ticks come in three lengths: the longest carry a
 * compass point at multiples of 45, middle ones an optional number at other multiples of 15, and
 * short ones elsewhere.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A horizontal compass strip: the heading sits under the centre marker, and rangeDegrees of the
 * horizon are spread over the view's width, with a tick every 5° and a label every 45°.
 */
public class CompassView extends View {

    /**
     * Indexed by heading / 45, so 0 gives N, 90 gives E and 315 gives NW.
     */
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private float degrees = 0;
    private float rangeDegrees = 180;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        markerPaint.setColor(Color.parseColor("#0083FE"));
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    public void setRangeDegrees(float rangeDegrees) {
        // Zero or negative ranges are ignored, which keeps the division in onDraw finite.
        if (rangeDegrees > 0) {
            this.rangeDegrees = rangeDegrees;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;
        float pixelsPerDegree = width / rangeDegrees;
        float from = degrees - rangeDegrees / 2;
        // Rounds up to the first multiple of 5 inside the strip. For example, width 360, range 180
        // and degrees 10 give 2 px per degree and from = −80. The first tick is −80 at x = 0, and
        // 10 lands at x = 180, the centre.
        int first = (int) Math.ceil(from / 5) * 5;
        for (int deg = first; deg <= degrees + rangeDegrees / 2; deg += 5) {
            float x = (deg - from) * pixelsPerDegree;
            // Wraps angles into 0..359, e.g. −80 becomes 280 and 370 becomes 10, so the strip can
            // cross north without a jump.
            int heading = ((deg % 360) + 360) % 360;
            if (heading % 45 == 0) {
                canvas.drawLine(x, height * 0.55f, x, height, linePaint);
                canvas.drawText(POINTS[heading / 45], x, height * 0.45f, textPaint);
            } else if (heading % 15 == 0) {
                canvas.drawLine(x, height * 0.7f, x, height, linePaint);
                // A number is drawn only when 15° of strip is wider than one and a half
                // three-digit labels, so labels do not overlap at wide ranges.
                if (pixelsPerDegree * 15 > textPaint.measureText("000") * 1.5f) {
                    canvas.drawText(String.format(Locale.US, "%d", heading), x, height * 0.45f, textPaint);
                }
            } else {
                canvas.drawLine(x, height * 0.82f, x, height, linePaint);
            }
        }
        // Drawn last so the centre marker sits above the ticks.
        canvas.drawLine(width / 2f, 0, width / 2f, height, markerPaint);
    }
}
