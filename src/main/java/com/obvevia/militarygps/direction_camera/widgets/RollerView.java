/*
 * Draws a bitmap resource that scrolls sideways and wraps around, inside an ImageView. Each onDraw
 * call moves the offset by step and paints one or two copies of the bitmap into an off-screen
 * bitmap of the same size. It then stretches that bitmap over the whole view. The offset only
 * advances when the view is redrawn, so the scroll speed depends on how often the view is
 * invalidated.
 */
package com.obvevia.militarygps.direction_camera.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvevia.militarygps.R;

public class RollerView extends ImageView implements SurfaceHolder.Callback {
    private Canvas cacheCanvas;
    private Bitmap background;
    private Bitmap cacheBitmap;
    /**
     * moveX is the current horizontal offset in bitmap pixels. step is added to it on every draw,
     * so a negative step scrolls left and zero holds still.
     */
    private float moveX = 0, step = 0;
    private final Rect srcRect = new Rect(), dstRect = new Rect();


    public RollerView(Context context) {
        super(context);
        init();
    }

    public RollerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init(){
        background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.direction_camera_picker_layer2);
        // The cache bitmap matches the source size, so srcRect covers both and scaling to the view
        // happens only in the final draw.
        cacheBitmap = Bitmap.createBitmap(background.getWidth(),background.getHeight(), Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        srcRect.set(0,0, background.getWidth(),background.getHeight());
        // Makes sure the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDrawRunning(cacheCanvas);
        // dstRect is filled once, the first time the view has a nonzero size; before layout
        // nothing is copied to the screen.
        if(dstRect.isEmpty() && getWidth()>0 && getHeight()>0){
            dstRect.set(0,0,getWidth(),getHeight());
        }
        if(!dstRect.isEmpty()){
            canvas.drawBitmap(cacheBitmap,srcRect,dstRect,null);
        }
    }
    public void doDrawRunning(Canvas canvas) {

        // Clears the cache to transparent first, so transparent parts of the bitmap do not show
        // the previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        moveX = moveX + step;
        // Two copies placed one width apart fill the cache without a gap. Example with width 200:
        // moveX 50 draws at 50 and -150, and moveX -50 draws at -50 and 150. Once the offset
        // reaches a full width either way (200 or -200), it snaps back to 0, which looks the same.
        if (moveX >= 0) {
            float leftCopyX = moveX - (float) background.getWidth();
            if (leftCopyX < 0.0f) {
                canvas.drawBitmap(background, moveX, 0.0f, null);
                canvas.drawBitmap(background, leftCopyX, 0.0f, null);
            } else {
                moveX = 0.0f;
                canvas.drawBitmap(background, 0.0f, 0.0f, null);
            }
        } else {
            float rightCopyX = ((float) background.getWidth()) - (-moveX);
            if (rightCopyX > 0) {
                canvas.drawBitmap(background, moveX, 0.0f, null);
                canvas.drawBitmap(background, rightCopyX, 0.0f, null);
            } else {
                moveX = 0.0f;
                canvas.drawBitmap(background, 0.0f, 0.0f, null);
            }
        }
    }

    public float getStep() {
        return this.step;
    }

    public void setStep(float step) {
        this.step = step;
    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }
}
