/*
 * Builds a compass overlay: it inflates its layout and hands the arrow, arc, course text,
 * start-heading views and sun and moon icons to a CompassMagnetic object, which draws into them.
 * After the first layout pass it places the target and horizon images around the compass and pulls
 * the widget partly below its parent. Toggle buttons keep their flags in the
 * GPSStampCameraAppManager singleton, so the state persists beyond this view. start, stop,
 * setLocation and setInfoView pass straight through to the compass.
 */
package com.obvevia.militarygps.gps_stamp_camera.widgets;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.newUtils.ArcView;
import com.obvevia.militarygps.gps_stamp_camera.newUtils.CompassMagnetic;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

public class CompassView extends FrameLayout {
    private CompassMagnetic compass;
    private View imgHorizon;
    private View imgTarget;
    private View layCompass;
    private View laySunMoon;

    
    public CompassView(Context context) {
        super(context);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Returns whatever text the compass last wrote into txtCourse, since init hands that same
     * TextView to the compass as its azimuth view.
     */
    public CharSequence getCourse() {
        return ((TextView) findViewById(R.id.txtCourse)).getText();
    }

    /**
     * All findViewById lookups depend on the inflate call running first, because the child views
     * exist only after it attaches the layout to this FrameLayout.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gps_stamp_camera_compass_view, this, true);

        imgTarget = findViewById(R.id.imgTarget);
        imgHorizon = findViewById(R.id.imgHorizon);
        layCompass = findViewById(R.id.layCompass);
        laySunMoon = findViewById(R.id.laySunMoon);

        compass = new CompassMagnetic(context);
        compass.setArrowImageView((ImageView) findViewById(R.id.imgCompass));
        compass.setArcView((ArcView) findViewById(R.id.arcView));
        compass.setAzimuthTextView((TextView) findViewById(R.id.txtCourse));
        compass.setStartAngleViews(findViewById(R.id.layStartHeading), (TextView) findViewById(R.id.txtStartHeading));
        compass.setSunView(findViewById(R.id.icSun));
        compass.setMoonView(findViewById(R.id.icMoon));
        // Heights and Y positions are zero until the first layout, so the positioning waits for a
        // global layout callback.
        imgHorizon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the positioning runs once; otherwise each
                // later layout, including those triggered by requestLayout and setLayoutParams
                // below, would shift the views again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgHorizon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imgHorizon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // getY() + layCompass.getY() is the compass top in the parent's coordinates, so
                // the target height is the distance from there to the parent's bottom edge.
                imgTarget.getLayoutParams().height = (int) (((View) getParent()).getHeight() - (getY() + layCompass.getY()));
                imgTarget.requestLayout();
                // Moves the target up by its own height so its bottom edge meets the compass top.
                imgTarget.setY(layCompass.getY() - imgTarget.getLayoutParams().height);
                // Places the horizon's bottom at the compass top, then moves it 12dp down so it
                // overlaps the compass slightly.
                imgHorizon.setY(layCompass.getY() - imgHorizon.getHeight() + GPSStampCameraAppManager.getInstance().pxFromDp(12));

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                // Assumes the parent is a RelativeLayout. Example: height 800 px, compass 600 px,
                // 128dp = 256 px gives -400 - 15.6 + 256 = -159.6, cast to -159, so about a fifth
                // of the widget hangs below the parent.
                lp.setMargins(0, 0, 0, (int) (-getHeight() / 2f - layCompass.getHeight() * 0.026f + GPSStampCameraAppManager.getInstance().pxFromDp(128)));
                setLayoutParams(lp);
            }
        });
   }

    /**
     * Each call shifts the bottom margin by the roller's current height, so true and false calls
     * must alternate. Two true calls in a row would lower the widget twice.
     */
    public void mapMode(boolean active, View layRoller) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.setMargins(0, 0, 0, lp.bottomMargin + (active ? -layRoller.getHeight() : layRoller.getHeight()));
        setLayoutParams(lp);
    }

    /**
     * For the sun-moon and compass buttons, the selected state and visibility are first restored
     * from the saved flags and then toggled on click. INVISIBLE keeps the views in layout, so the
     * offsets taken from layCompass stay valid.
     */
    public void setControlButtons(ImageView btnCompass, ImageView btnSunMoon, ImageView btnHeading) {
        btnHeading.setOnClickListener(view -> {
            // The heading flag is flipped before the branch, so the new value decides whether the
            // compass starts or stops recording a heading.
            GPSStampCameraAppManager.getInstance().headingStarted = !GPSStampCameraAppManager.getInstance().headingStarted;
            btnHeading.setSelected(GPSStampCameraAppManager.getInstance().headingStarted);

            if (GPSStampCameraAppManager.getInstance().headingStarted) {
                compass.startHeading();
            } else {
                compass.stopHeading();
            }
        });

        btnSunMoon.setSelected(GPSStampCameraAppManager.getInstance().showSunMoon);
        laySunMoon.setVisibility(GPSStampCameraAppManager.getInstance().showSunMoon ? View.VISIBLE : View.INVISIBLE);
        btnSunMoon.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().showSunMoon = !GPSStampCameraAppManager.getInstance().showSunMoon;
            btnSunMoon.setSelected(GPSStampCameraAppManager.getInstance().showSunMoon);
            laySunMoon.setVisibility(GPSStampCameraAppManager.getInstance().showSunMoon ? View.VISIBLE : View.INVISIBLE);
        });

        btnCompass.setSelected(GPSStampCameraAppManager.getInstance().showCompass);
        layCompass.setVisibility(GPSStampCameraAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        // The horizon always follows the compass layer's visibility, so both appear or disappear
        // together.
        imgHorizon.setVisibility(!GPSStampCameraAppManager.getInstance().showCompass ? View.INVISIBLE : View.VISIBLE);
        btnCompass.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().showCompass = !GPSStampCameraAppManager.getInstance().showCompass;
            btnCompass.setSelected(GPSStampCameraAppManager.getInstance().showCompass);
            layCompass.setVisibility(GPSStampCameraAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
            imgHorizon.setVisibility(!GPSStampCameraAppManager.getInstance().showCompass ? View.INVISIBLE : View.VISIBLE);
        });
   }

    public void setInfoView(InfoView infoView) {
        compass.setInfoView(infoView);
    }

    public void start() {
        compass.start();
    }

    public void stop() {
        compass.stop();
    }

    public void setLocation(Location location) {
        compass.setLocation(location);
    }
}
