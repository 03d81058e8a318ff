package com.obvevia.militarygps.gps_stamp_camera.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture with one colour (r, g, b, a from 0 to 1) at the given strength.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    private float intensity;
    private float[] color;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        this.intensity = intensity;
        this.color = color;
    }
}
