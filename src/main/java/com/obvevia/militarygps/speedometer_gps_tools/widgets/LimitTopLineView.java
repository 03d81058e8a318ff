/*
 * Draws a red line along the bottom of the view with a triangular peak that rises to the top edge,
 * centred over the span given by setXAndWidth. x and width are pixels within this view, and each
 * update triggers a redraw.
 */
package com.obvevia.militarygps.speedometer_gps_tools.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager;

public class LimitTopLineView extends View {

    private float x, width;
    private Paint paint;
    
    public LimitTopLineView(Context context) {
        super(context);
        init();
    }

    public LimitTopLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public LimitTopLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#f52d08"));
        // The stroke is 2dp converted to pixels, matching the amount onDraw lifts the baseline so
        // the stroke is not clipped.
        paint.setStrokeWidth(SpeedometerAppManager.getInstance().pxFromDp(2));
    }
    
    public void setXAndWidth(float x, float width){
        this.x = x;
        this.width = width;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // baseline with a peak pointing up above the middle of the marked range
        float h = getHeight() - SpeedometerAppManager.getInstance().pxFromDp(2);
        float w = getWidth();
        float middleX = x + width/2;
        // The half-base equals the height, so both peak sides run at 45 degrees. For example, h =
        // 14, x = 100 and width = 40 give a middle of 120 and a peak base from 106 to 134.
        float biasX = h;
        canvas.drawLine(0, h, middleX - biasX, h, paint);
        canvas.drawLine(middleX - biasX, h, middleX, 0, paint);
        canvas.drawLine(middleX, 0, middleX + biasX, h, paint);
        canvas.drawLine(middleX + biasX, h, w, h, paint);
    }

}
