/*
 * Wraps a tick seek bar and its value label from the sensitivity layout. Sensitivity is exposed as
 * the raw seek position plus 20, and setProgress reverses that offset.
 */
package com.obvevia.militarygps.metal_detector;

import android.view.View;

import androidx.annotation.Nullable;

import com.obvevia.militarygps.R;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.TickSeekBar;

public class SensitivityController {

    private TickSeekBar sensitivitySeekBar;
    private TextViewWithFont text;

    public SensitivityController(View parent) {
        sensitivitySeekBar = parent.findViewById(R.id.sensitivitySeekBar);
        text = parent.findViewById(R.id.depth_value);
    }

    public void setOnSeekBarChangeListener(@Nullable OnSeekChangeListener onSeekBarChangeListener) {
        // A null listener is ignored, leaving any existing listener in place.
        if (onSeekBarChangeListener != null) {
            sensitivitySeekBar.setOnSeekChangeListener(onSeekBarChangeListener);
        }
    }

    public void setText(String s) {
        text.setText(s);
    }

    public int getProgress() {
        // Raw position 50 reads as 70; raw 0 reads as 20.
        return sensitivitySeekBar.getProgress() + 20;
    }

    public void setProgress(int progress) {
        sensitivitySeekBar.setProgress(progress - 20);
    }
}
