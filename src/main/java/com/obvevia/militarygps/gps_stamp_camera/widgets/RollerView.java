package com.obvevia.militarygps.gps_stamp_camera.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The night mode camera's zoom strip; a new step also asks for the redraw that moves it.
 */
public class RollerView extends com.obvevia.militarygps.night_mode_zoom.widgets.RollerView {

	public RollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setStep(float step) {
		super.setStep(step);
		invalidate();
	}
}
