/*
 * Draws a horizontal compass strip from three inputs: the heading, the range of degrees shown and
 * the view's size. Each setter stores its value and calls invalidate, and onDraw recomputes all
 * positions on every frame, so no geometry is cached between frames. A red triangle at the top
 * middle marks the current heading.
 */
package com.obvevia.militarygps.night_mode_zoom.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A horizontal compass strip: the heading in degrees sits in the middle and rangeDegrees of the
 * compass are spread across the width, with a tick every 5 degrees, a longer one every 15 and the
 * compass points (N, NE, E ...) or the degrees written above the long ticks.
 */
public class CompassView extends View {

    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private float degrees = 0;
    /**
     * Default 180 spreads half the compass across the width.
     */
    private float rangeDegrees = 180;
    private int backgroundColor = Color.BLACK;
    private int lineColor = Color.WHITE;
    /**
     * Has no setter, so the marker is always red.
     */
    private int markerColor = Color.RED;
    private int textColor = Color.WHITE;
    private boolean showMarker = true;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path marker = new Path();

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    /** The heading shown in the middle, turned into 0..360. */
    public void setDegrees(float degrees) {
        // Wraps any angle into 0..360: -30 gives (-30 + 360) % 360 = 330, and 725 gives 5.
        this.degrees = (degrees % 360 + 360) % 360;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        invalidate();
    }

    public void setLineColor(int color) {
        this.lineColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setShowMarker(boolean show) {
        this.showMarker = show;
        invalidate();
    }

    /** How many degrees of the compass the width shows. */
    public void setRangeDegrees(float range) {
        this.rangeDegrees = range;
        invalidate();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // drawing
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(backgroundColor);
        // Returns after painting the background when the view has no size or the range is not
        // positive, since pxPerDegree divides by the range.
        if (w == 0 || h == 0 || rangeDegrees <= 0) return;

        // Colours are set again each frame because the marker step below recolours linePaint.
        linePaint.setColor(lineColor);
        textPaint.setColor(textColor);
        float pxPerDegree = w / rangeDegrees;
        // First multiple of 5 at or right of the left edge: degrees 350 and range 180 give
        // ceil(260 / 5) * 5 = 260, and the loop runs to 440.
        float first = (float) Math.ceil((degrees - rangeDegrees / 2) / 5) * 5;
        for (float d = first; d <= degrees + rangeDegrees / 2; d += 5) {
            float x = w / 2f + (d - degrees) * pxPerDegree;
            // Wraps tick values past 360 for labelling: 440 becomes 80 and 360 becomes 0; rounding
            // removes float drift from repeated addition.
            int mark = Math.round((d % 360 + 360) % 360);
            boolean major = mark % 15 == 0;
            // Ticks rise from the bottom edge, a third of the height for multiples of 15 and a
            // sixth otherwise.
            canvas.drawLine(x, h, x, h - (major ? h / 3f : h / 6f), linePaint);
            if (major) {
                // Multiples of 45 index POINTS, e.g. 135 / 45 = 3 gives SE; other majors show
                // their number, e.g. 105.
                String label = mark % 45 == 0 ? POINTS[mark / 45] : String.valueOf(mark);
                canvas.drawText(label, x, h / 2f, textPaint);
            }
        }

        if (showMarker) {
            linePaint.setColor(markerColor);
            marker.reset();
            // A downward triangle h/4 wide and h/6 deep, with its tip on the centre line where the
            // heading sits.
            marker.moveTo(w / 2f - h / 8f, 0);
            marker.lineTo(w / 2f + h / 8f, 0);
            marker.lineTo(w / 2f, h / 6f);
            marker.close();
            canvas.drawPath(marker, linePaint);
        }
    }
}
