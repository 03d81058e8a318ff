/*
 * Draws a green quarter ring that spins once a second while running. start() records when the spin
 * began and asks for a redraw. Each onDraw places the arc by the time elapsed since then and
 * requests the next animation frame, so the drawing keeps itself going. After stop() clears
 * running, the next draw returns before requesting another frame.
 */
package com.obvevia.militarygps.binoculars.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus indicator: a ring segment that turns round while started, nothing once stopped.
 */
public class MyProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean running;
    private long startTime;

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(46, 204, 64));
    }

    public void start() {
        // Calling start() again while running keeps the old start time, so the ring does not jump
        // back to its starting angle.
        if (running) return;
        running = true;
        startTime = System.currentTimeMillis();
        invalidate();
    }

    public void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) return;
        // Inset by the full stroke width so the thick stroke stays inside the view and is not
        // clipped at its edges.
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // one turn a second
        float angle = (System.currentTimeMillis() - startTime) % 1000 * 0.36f;
        // Sweeps 90 degrees clockwise from the computed angle; for example, 250 ms after start()
        // the arc runs from 90 to 180 degrees.
        canvas.drawArc(oval, angle, 90, false, paint);
        // This keeps the animation going, and stop() ends it only because onDraw then returns
        // before reaching this call.
        postInvalidateOnAnimation();
    }
}
