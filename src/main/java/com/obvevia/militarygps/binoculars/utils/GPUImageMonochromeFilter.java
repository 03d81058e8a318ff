package com.obvevia.militarygps.binoculars.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture in one colour: the luminance of each pixel, mixed by intensity (0..1) with the
 * RGBA colour given.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {

    private final float intensity;
    private final float[] color;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        this.intensity = intensity;
        this.color = color.clone();
    }
}
