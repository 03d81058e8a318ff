/*
 * Shows a strip that scrolls sideways: each draw shifts a background bitmap by step pixels and
 * draws a second copy beside it to fill the gap. The offset only advances when a redraw happens,
 * so how fast it scrolls depends on how often something else invalidates the view. A positive step
 * moves the image right and a negative one moves it left; zero keeps it still. The SurfaceHolder
 * callbacks have empty bodies.
 */
package com.obvevia.militarygps.digital_compass.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.obvevia.militarygps.R;

public class RollerView extends ImageView implements SurfaceHolder.Callback {

    private float moveX = 0;
    private float step = 0;

    private Bitmap background;

    public RollerView(Context context) {
        super(context);
        init();
    }

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public RollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.digital_compass_roller_image);
        // ImageView draws by default, but this makes sure onDraw is called even when the view has
        // no drawable of its own.
        setWillNotDraw(false);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDrawRunning(canvas);
    }

    public void doDrawRunning(Canvas canvasG) {
        // Centres the bitmap vertically; a bitmap taller than the view gives a negative top and is
        // cut off evenly above and below.
        int top = (getHeight() - background.getHeight()) / 2;
        // Each draw moves the offset by one step, so the scroll speed is step pixels per frame.
        moveX += step;
        if (moveX < 0) {
            // Moving left, example bitmap width 300 and moveX -50: f = 250, one copy covers 0..250
            // and the second starts at 250. Once moveX reaches -300, f is 0 and the offset wraps
            // back to 0.
            float f = (background.getWidth() - (-moveX));
            if (f <= 0) {
                moveX = 0;
                canvasG.drawBitmap(background, 0, top, null);
            } else {
                canvasG.drawBitmap(background, moveX, top, null);
                canvasG.drawBitmap(background, f, top, null);
            }
        } else {
            // Moving right, example width 300 and moveX 50: f = -250, so the second copy fills the
            // gap on the left from -250 to 50. At moveX 300, f is 0 and the offset wraps to 0.
            float f = moveX - background.getWidth();
            if (f >= 0) {
                moveX = 0;
                canvasG.drawBitmap(background, 0, top, null);
            } else {
                canvasG.drawBitmap(background, moveX, top, null);
                canvasG.drawBitmap(background, f, top, null);
            }
        }
    }

    public float getStep() {
        return step;
    }

    public void setStep(float step) {
        this.step = step;
    }
}
