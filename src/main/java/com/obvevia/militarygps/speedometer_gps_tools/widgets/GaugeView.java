/*
 * Inflates a speedometer layout into this LinearLayout and drives three rotating needle images
 * plus the speed text, the accuracy text and a row of GPS dots. A caller sets the value and angle
 * ranges, the sizes, the animation times and the pivots, then passes readings to setCurrentValue,
 * which maps them linearly onto an angle and hands that angle to setCurrentAngle. The main needle
 * rotates with a RotateAnimation that starts from previousAngle. While one runs, isAnimationEnd
 * blocks new animations, and the end listener then chases any newer target. The low and high
 * needles animate independently around pivotXLimit/pivotYLimit.
 */
package com.obvevia.militarygps.speedometer_gps_tools.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvevia.militarygps.R;

public class GaugeView extends LinearLayout {

    
    private int gaugeDiameter;
    private int gaugeBackground;
    private int needleBackground;
    private int needleWidth;
    private int needleHeight;
    private int needleX;
    private int needleY;

    /**
     * Offsets of the needle from the gauge centre, set by createNeedle and used only to compute
     * needleX/needleY.
     */
    private int needleDeltaX;
    private int needleDeltaY;
    
    // Operational Parameters
    private float currentValue;
    private float minValue;
    private float maxValue;
    private float currentAngle;
    private float minAngle;
    private float maxAngle;
    private int deflectTime;
    private int releaseTime;
    private int pivotX;
    private int pivotY;
    /**
     * Angle where the main needle last came to rest. It is the start angle of the next rotation
     * and is updated only when an animation ends.
     */
    private float previousAngle;
    private int deltaXAxis;
    private int deltaYAxis;
    private float currentDegrees;
    private boolean animateDeflect;
    /**
     * Shared pivot for the low and high needles, set only by setPivotsToCenter. Until that is
     * called both are 0, so those needles turn about their top-left corner.
     */
    private int pivotXLimit;
    private int pivotYLimit;
    
    private ImageView gaugeNeedle;
    private ImageView lowNeedle;
    private ImageView highNeedle;
    private RelativeLayout guageBack;
    private TextView txtAccuracy, lblGPS;
    private LinearLayout layGPSDots;
    private TextView txtSpeed;
    
    /**
     * True while no main-needle animation is running. setCurrentAngle starts a new animation only
     * when it is set.
     */
    private boolean isAnimationEnd = true;
    


    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated, so the child view fields stay null.
        if(isInEditMode()) { return;}
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        li.inflate(R.layout.speedometer_gauge_layout, this);
        initView();
    }    
    
    private void initView(){        
        //set default attrs
        gaugeBackground = 0;
        needleBackground = 0;
        gaugeDiameter = 0;
        needleWidth = 0;
        needleHeight = 0;
        needleX = 0;
        needleY = 0;
        
        needleDeltaX = 0;
        needleDeltaY = 0;
        
        currentValue = 0;
        minValue = 0;
        maxValue = 100;
        currentAngle = 0;
        minAngle = 0;
        maxAngle = 360;
        deflectTime = 0;
        releaseTime = 0;
        pivotX = 0;
        pivotY = 0;
        previousAngle = 0;
        deltaXAxis = 0;
        deltaYAxis = 0;
        currentDegrees = 0;
        animateDeflect = true;        
        
        txtAccuracy = findViewById(R.id.txtAccuracy);
        lblGPS = findViewById(R.id.lblGPS);
        layGPSDots = findViewById(R.id.layGPSDots);
        txtSpeed = findViewById(R.id.txtSpeedGauge);
        gaugeNeedle = findViewById(R.id.gaugeNeedleLay);
        lowNeedle = findViewById(R.id.lowNeedle);
        highNeedle = findViewById(R.id.highNeedle);
        guageBack = findViewById(R.id.gaugeFrame);
        
        // Resource id 0 removes any background. bringToFront keeps the main needle drawn above its
        // siblings.
        gaugeNeedle.setBackgroundResource(needleBackground);
        gaugeNeedle.bringToFront();
    }    
    
    /**
     * Selects the first level dots and unselects the rest. With 5 dots, level 3 selects indices 0
     * to 2; level 0 or below clears them all, and any level above the count selects them all.
     */
    public void setAccuracyLevel(int level){
        for(int i=0; i<layGPSDots.getChildCount(); i++){
            layGPSDots.getChildAt(i).setSelected(level > i);
        }
    }
    
    public void setSpeed(CharSequence text)
    {
        txtSpeed.setText(text);
    }
    
    public void setAccuracy(CharSequence text)
    {
        txtAccuracy.setText(text);
    }
    
    private void animateNeedle(final float degrees){
        
        // Cleared before starting so that setCurrentAngle does not launch an overlapping rotation.
        // The end listener sets it again.
        isAnimationEnd = false;
        
        RotateAnimation ra = new RotateAnimation(previousAngle, degrees, pivotX, pivotY);
        ra.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Recording the finished angle here makes the next rotation begin exactly where
                // this one stopped.
                previousAngle = degrees;
                isAnimationEnd = true;
                
                // the target moved while animating, so chase the latest angle
                if(degrees != currentAngle){
                    animateNeedle(currentAngle);
                }
            }
        });
        
        // A rising angle uses deflectTime. A falling or equal angle uses releaseTime.
        if(degrees > previousAngle){
            ra.setDuration(deflectTime);
        }else{
            ra.setDuration(releaseTime);
        }
        
        if(!animateDeflect){
            ra.setDuration(0);
        }
        
        // RotateAnimation does not change the view's own rotation, so fillAfter is what keeps the
        // needle at its end angle.
        ra.setFillAfter(true);
        
        gaugeNeedle.startAnimation(ra);
        
        gaugeNeedle.refreshDrawableState();
    }
    
    /**
     * Resting angles of the low and high needles. Each one is the start of that needle's next
     * rotation and is updated only when its animation ends.
     */
    float lowPreviewAngle = 0, highPreviewAngle = 0;
    /**
     * Alpha hides the needle while keeping its place in the layout.
     */
    public void setLowNeedleVisibility(boolean status){
        if(status){
            lowNeedle.setAlpha(1.0F);
        }else{
            lowNeedle.setAlpha(0.0f);    
        }
    }
    
    public void setHighNeedleVisibility(boolean status){
        if(status){
            highNeedle.setAlpha(1.0F);
        }else{
            highNeedle.setAlpha(0.0F);
        }
    }
    /**
     * Clamps the angle to between 50 and maxAngle and rotates the low needle over releaseTime;
     * with maxAngle 270, an input of 30 becomes 50 and 300 becomes 270. There is no busy flag
     * here, unlike the main needle.
     */
    public void setLowCurrentAngle(float degrees){
        
        if(degrees > maxAngle){
            degrees = maxAngle;
        }else if(degrees < 50){
        	degrees = 50;
        }
        final float newAngle = degrees;
        
        RotateAnimation ra = new RotateAnimation(lowPreviewAngle, newAngle, pivotXLimit, pivotYLimit);
        ra.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                lowPreviewAngle = newAngle;
            }
        });
        
        ra.setDuration(releaseTime);            
        ra.setFillAfter(true);
        lowNeedle.startAnimation(ra);
        lowNeedle.refreshDrawableState();
    }
    
    /**
     * Same clamping and timing as setLowCurrentAngle, applied to the high needle and
     * highPreviewAngle.
     */
    public void setHighCurrentAngle(float degrees){
        
        if(degrees > maxAngle){
            degrees = maxAngle;
        }else if(degrees < 50){
        	degrees = 50;
        }
        final float newAngle = degrees;
        
        RotateAnimation ra = new RotateAnimation(highPreviewAngle, newAngle, pivotXLimit, pivotYLimit);
        ra.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                highPreviewAngle = newAngle;
            }
        });
        
        ra.setDuration(releaseTime);            
        ra.setFillAfter(true);
        highNeedle.startAnimation(ra);
        highNeedle.refreshDrawableState();
    }
    
    
    public void setGaugeBackgroundResource( int resId){
        
        
        gaugeBackground = resId;
        
        // setBackgroundResource returns early when given the id already set, so clearing to 0
        // first forces the drawable to reload even for the same resId.
        guageBack.setBackgroundResource(0);        
        guageBack.setBackgroundResource(gaugeBackground);        
        
        guageBack.refreshDrawableState();
    }
    
    /**
     * Makes the frame a square of the given pixel size. createNeedle reads gaugeDiameter, so set
     * the diameter before creating the needle.
     */
    public void setDiameter(int diameter){
        gaugeDiameter = diameter;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gaugeDiameter, gaugeDiameter);
        guageBack.setLayoutParams(params);
    }
    
    public void setNeedleBackgroundResource( int resId){
        needleBackground = resId;
        gaugeNeedle.setBackgroundResource(resId);
    }
    
    /**
     * Multiplies the current layout sizes of all three needles, truncating to int, so repeated
     * calls compound: a width of 100 scaled by 1.5 twice gives 150 and then 225. Only the main
     * pivot is reset, to the new centre. The text and dot views are scaled by view transform, not
     * by layout size.
     */
    public void resizeNeedleWithScale( float scale){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gaugeNeedle.getLayoutParams();
        params.width = (int) (params.width*scale);
        params.height = (int) (params.height*scale);        
        gaugeNeedle.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams) lowNeedle.getLayoutParams();
        params.width = (int) (params.width*scale);
        params.height = (int) (params.height*scale);        
        lowNeedle.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams) highNeedle.getLayoutParams();
        params.width = (int) (params.width*scale);
        params.height = (int) (params.height*scale);        
        highNeedle.setLayoutParams(params);
        
        pivotX = gaugeNeedle.getLayoutParams().width / 2;
        pivotY = gaugeNeedle.getLayoutParams().height / 2;
        
        txtAccuracy.setScaleX(scale);
        txtAccuracy.setScaleY(scale);
        
        txtSpeed.setScaleX(scale);
        txtSpeed.setScaleY(scale);
        
        lblGPS.setScaleX(scale);
        lblGPS.setScaleY(scale);
        
        layGPSDots.setScaleX(scale);
        layGPSDots.setScaleY(scale);
        
    }
    
    public void setReferenceBackground(){
    }
    
    public void removeReferenceBackground(){
        guageBack.setBackgroundResource(gaugeBackground);
    }
    
    /**
     * Stores the needle size and offset, places the needle relative to the frame centre, and sets
     * the pivot to the needle's middle. For example, left 0, diameter 300, deltaX 0 and width 20
     * give needleX = 0 + 150 + 0 − 10 = 140. Before layout, getLeft/getTop are 0. needleX/needleY
     * are only returned by getters and are not applied to the view.
     */
    public void createNeedle( int width, int height, int deltaX, int deltaY){
            
        needleWidth = width;
        needleHeight = height;
        
        needleDeltaX = deltaX;
        needleDeltaY = deltaY;
        
        needleX = guageBack.getLeft() + (gaugeDiameter/2) + needleDeltaX - (needleWidth / 2);
        needleY = guageBack.getTop() + (gaugeDiameter/2) + needleDeltaY ;
        
        pivotX = needleWidth / 2;
        pivotY = needleHeight /2;
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gaugeNeedle.getLayoutParams();
        params.width = needleWidth;
        params.height = needleHeight;
        
        gaugeNeedle.setLayoutParams(params);
    }
    
    /**
     * Clamps the value into the value range and converts it to an angle. For example, values
     * 0–200, angles 40–320 and value 50 give 50·280/200 + 40 = 110.
     */
    public void setCurrentValue( float value ){
        
        if(value > maxValue){
            currentValue = maxValue;
        }else if( value < minValue){
            currentValue = minValue;
        }else{
            currentValue = value;
        }
        
        // map the value range linearly onto the angle range
        currentAngle = (((currentValue-minValue)*(maxAngle-minAngle))/(maxValue-minValue))+minAngle;
        setCurrentAngle(currentAngle);
    }
    
    /**
     * Stored without checks. The clamping and mapping in setCurrentValue assume min is below max.
     */
    public void setValueRange( float min_Value, float max_Value){
        minValue = min_Value;
        maxValue = max_Value;
    }
    
    /**
     * Only the outer bounds are forced into 0–360. A minimum above the maximum is kept as given.
     */
    public void setAngleRange( float min_Angle, float max_Angle){
        
        if(max_Angle > 360){
            max_Angle = 360;
        }
        
        if(min_Angle < 0){ 
            min_Angle = 0;
        }
        minAngle = min_Angle;
        maxAngle = max_Angle;
    }
    
    /**
     * Lets the next setCurrentAngle start a rotation even if the busy flag is still cleared.
     */
    public void enableAnimation(){
        isAnimationEnd = true;
    }
    
    /**
     * Clamps the angle to the angle range. It starts a rotation only when none is running and the
     * target differs from previousAngle; otherwise the running animation's end listener picks up
     * the new currentAngle.
     */
    public void setCurrentAngle( float degrees){    
        
        if(degrees > maxAngle){
            currentAngle = maxAngle;
        }else if(degrees < minAngle){
            currentAngle = minAngle;
        }else{
            currentAngle = degrees;    
        }
        if(isAnimationEnd && previousAngle != currentAngle){
            animateNeedle(currentAngle);
        }
    }

    /**
     * Deflect time comes first and release time second. The release time also times the low and
     * high needles.
     */
    public void setAnimationTime( int deflecTime , int retTime){
        releaseTime = retTime;
        deflectTime = deflecTime;
    }
    
    /**
     * Reads measured sizes, which are 0 before layout, so call this after the view is laid out.
     * The low and high needles share one pivot taken from lowNeedle.
     */
    public void setPivotsToCenter(){
        pivotX = gaugeNeedle.getWidth() /2;
        pivotY = gaugeNeedle.getHeight() /2;

        pivotXLimit = lowNeedle.getWidth() /2;
        pivotYLimit = lowNeedle.getHeight() /2;
    }
    
    
    public float getCurrentAngle(){
        return currentAngle;
    }
    
    public int getGaugeBackgroundResource()
    {
        return gaugeBackground;
    }
    
    public int getDiameter(){
        return gaugeDiameter;
    }
    
    public int getNeedleBackgroundResource(){
        return needleBackground;
    }
    
    public float getCurrentValue(){
        return currentValue;
    }
    
    public int getNeedleWidth(){
        return needleWidth;
    }
     
    public int getNeedleHeight(){
        return needleHeight;
    }
    
    public int getNeedlePositionX(){
        return needleX;
    }
    
    public int getNeedlePositionY(){
        return needleY;
    }
    
    /**
     * Returns the main needle's rotation pivot, as set by createNeedle, resizeNeedleWithScale or
     * setPivotsToCenter.
     */
    public int getNeedleAxisX(){
        return pivotX;
    }
    
    public int getNeedleAxisY(){
        return pivotY;
    }
    
    public float getMinValue(){
        return minValue;
    }
    
    public float getMaxValue(){
        return maxValue;
    }
    
    public float getMinAngle(){
        return minAngle;
    }
    
    public float getMaxAngle(){
        return maxAngle;
    }
    
    public int getDeflectTime(){
        return deflectTime;
    }

    public int getReleaseTime(){
        return releaseTime;
    }
    
    /**
     * When false, the main needle jumps with zero duration. The low and high needles keep
     * releaseTime.
     */
    public void setNeedleAnimation(boolean EnableAnimation) {
        animateDeflect = EnableAnimation;
    }
    
    public boolean getNeedletAnimation(){
        return animateDeflect;
    }
}
