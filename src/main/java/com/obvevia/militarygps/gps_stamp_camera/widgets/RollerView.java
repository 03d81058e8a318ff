package com.obvevia.militarygps.gps_stamp_camera.widgets;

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

import com.obvevia.militarygps.R;

/**
 * Draws a background strip scrolling horizontally by step pixels per draw, with wrap-around, into
 * an offscreen bitmap the size of the image.
 */
public class RollerView extends ImageView implements SurfaceHolder.Callback {
	private Canvas cacheCanvas;
	private Bitmap cacheBitmap;
	
	private Bitmap background;
	
	private float moveX = 0.0f;
	private float step = 0.0f;
	
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	
	public RollerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public RollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RollerView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		this.background = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.gps_stamp_camera_picker_layer2);
		
		this.cacheBitmap = Bitmap.createBitmap(this.background.getWidth(), this.background.getHeight(), Bitmap.Config.ARGB_8888);
		this.cacheCanvas = new Canvas(this.cacheBitmap);
		
		// The whole cache bitmap is scaled into the view bounds when drawn.
		srcRect.set(0, 0, this.background.getWidth(), this.background.getHeight());
		
		// Makes sure onDraw runs, since the scrolling is drawn there.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each draw advances the scroll once; setStep asks for the redraw.
		doDrawRunning(this.cacheCanvas);
		// dstRect is taken from the first non-zero view size.
		if (dstRect.isEmpty() && getWidth() > 0 && getHeight() > 0) {
			dstRect.set(0, 0, getWidth(), getHeight());
		}
		if (!dstRect.isEmpty()) {
			canvas.drawBitmap(this.cacheBitmap, srcRect, dstRect, null);
		}
	}
	
	/**
	 * Draws two copies side by side so the seam stays covered. With width 200 and moveX 5 they sit
	 * at 5 and -195; with moveX -5, at -5 and 195. Reaching a full width in either direction
	 * resets to 0.
	 */
	public void doDrawRunning(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		this.moveX += step;
		if (this.moveX >= 0) {
			if((this.moveX - this.background.getWidth()) >= 0){
				this.moveX = 0;
				canvas.drawBitmap(this.background, 0, 0, null);
			}else{
				canvas.drawBitmap(this.background, this.moveX, 0, null);
				canvas.drawBitmap(this.background, (this.moveX - this.background.getWidth()), 0, null);
			}
		} else {
			if((this.background.getWidth() - (-this.moveX)) <= 0){
				this.moveX = 0;
				canvas.drawBitmap(this.background, 0, 0, null);
			}else{
				canvas.drawBitmap(this.background, this.moveX, 0, null);
				canvas.drawBitmap(this.background, (this.background.getWidth() - (-this.moveX)), 0, null);
			}
		}
	}
	
	public float getStep() {
		return step;
	}
	
	/**
	 * The strip moves by step on the redraw this asks for.
	 */
	public void setStep(float step) {
		this.step = step;
		invalidate();
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	/**
	 * No-ops; drawing happens in onDraw.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
