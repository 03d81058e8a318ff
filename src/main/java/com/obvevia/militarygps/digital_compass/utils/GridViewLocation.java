/*
 * Draws a square target image in the middle of the view and, unless hidden, a grid of dark lines
 * whose spacing equals the target's side, which is one fifth of the view width. The grid lines
 * start at the target's left and top edges and step outward, so the target always fills exactly
 * one grid cell. The public methods set flags and, except dontShowTarget, request a redraw at
 * once. The bitmap and paint are built on the first draw that needs them and reused afterwards.
 */
package com.obvevia.militarygps.digital_compass.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obvevia.militarygps.R;

public class GridViewLocation extends View {

    private Paint gridPaint;
    private Bitmap crossBitmap;
    private boolean showIn3D = false;
    /**
     * True means only the target is drawn and the grid is skipped; showGrid stores the inverse of
     * its argument here.
     */
    private boolean showOnlyTaget = false;
    private boolean showTarget = true;

    public GridViewLocation(Context context) {
        super(context);
    }

    public GridViewLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewLocation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showGrid(boolean is_show) {
        showOnlyTaget = !is_show;
        invalidate();
    }

    public void toggleShowOnlyTarget() {
        this.showOnlyTaget = !this.showOnlyTaget;
        invalidate();
    }

    public void showin3D(boolean is_3D) {
        showIn3D = is_3D;
        invalidate();
    }

    public void dontShowTarget() {
        // No invalidate here, so hiding the target shows only on the next redraw.
        showTarget = false;
    }

    public boolean getShowOnlyTarget() {
        return this.showOnlyTaget;
    }

    /**
     * Reused on every draw so onDraw allocates no new Rect.
     */
    private final Rect dstRect = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (width <= 0 || height <= 0) return;

        // Example: width 500 and height 800 give tile 100, left edge 200 and top edge 350, so the
        // target covers x 200..300 and y 350..450.
        int tileHeight = width / 5;
        int horizontalCenterLine = (width - tileHeight) / 2;
        int verticalCenterLine = (height - tileHeight) / 2;

        // In 3D mode the target is hidden even when showTarget is true, while the grid can still
        // be drawn.
        if (showTarget && !showIn3D) {
            if (crossBitmap == null) {
                crossBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.digital_compass_img_target);
            }
            dstRect.set(horizontalCenterLine, verticalCenterLine,
                    horizontalCenterLine + tileHeight, verticalCenterLine + tileHeight);
            canvas.drawBitmap(crossBitmap, null, dstRect, null);
        }

        if (showOnlyTaget) return;

        // A zero tile size would never advance the grid loops
        if (tileHeight <= 0) return;

        if (gridPaint == null) {
            gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(Color.parseColor("#0a0a0a"));
            gridPaint.setStrokeWidth(2);
        }

        //Draw vertical parallel lines on the left side of the center cross
        for (int i = horizontalCenterLine; i >= 0; i -= tileHeight) {
            canvas.drawLine(i, 0, i, height, gridPaint);
        }
        //Draw vertical parallel lines on the right side of the center cross
        for (int i = horizontalCenterLine; i <= width; i += tileHeight) {
            canvas.drawLine(i, 0, i, height, gridPaint);
        }
        //Draw horizontal parallel lines on top of the center cross
        for (int i = verticalCenterLine; i >= 0; i -= tileHeight) {
            canvas.drawLine(0, i, width, i, gridPaint);
        }
        //Draw horizontal parallel lines on the bottom of the center cross
        for (int i = verticalCenterLine; i <= height; i += tileHeight) {
            canvas.drawLine(0, i, width, i, gridPaint);
        }
    }
}
