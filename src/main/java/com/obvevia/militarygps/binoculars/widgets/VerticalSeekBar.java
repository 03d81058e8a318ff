package com.obvevia.militarygps.binoculars.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The night mode camera's upright SeekBar: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekBar extends com.obvevia.militarygps.night_mode_zoom.widgets.VerticalSeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
