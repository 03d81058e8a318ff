/*
 * Shows one of sixteen level images chosen by an integer. It reloads the image only when the
 * clamped level changes, and reports lookup or load failures to Crashlytics.
 */
package com.obvevia.militarygps.metal_detector;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;

public class MagneticMeasuresController {

    private ImageView magneticP;
    /**
     * Last level shown; starting at -1 makes the first call always load an image.
     */
    private int tempId = -1;

    public MagneticMeasuresController(View parent) {
        magneticP = parent.findViewById(R.id.l1);
    }

    public void setSelected(int val) {
        // Levels above 15 are capped. The activity passes (strength - 20) / 3, so strength 70
        // gives 16, which becomes 15; strength 20 gives 0.
        if (val > 15) {
            val = 15;
        }
        try {
            if (val != tempId) {
                Log.d("testt", "drawable/l" + val);
                tempId = val;
                int resourceId = NVApplication.getContext().getResources().getIdentifier("com.obvevia.militarygps:drawable/metal_detector_l"+val, null, null);
                magneticP.setImageResource(resourceId);
            }
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
}
