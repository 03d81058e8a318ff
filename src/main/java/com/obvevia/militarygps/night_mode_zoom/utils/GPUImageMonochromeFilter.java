package com.obvevia.militarygps.night_mode_zoom.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture with one colour: intensity 0 leaves it as it is, 1 shows its brightness in
 * the colour alone (the night-vision look).
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {

    private float intensity = 1.0f;
    private float[] color = {0.6f, 0.45f, 0.3f, 1.0f};

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /** The tint as red, green, blue and alpha, each from 0 to 1. */
    public void setColor(float[] color) {
        this.color = color.clone();
    }
}
