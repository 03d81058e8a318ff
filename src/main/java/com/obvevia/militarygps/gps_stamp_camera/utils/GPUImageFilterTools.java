package com.obvevia.militarygps.gps_stamp_camera.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Maps a slider position to a filter's value.
 */
public class GPUImageFilterTools {

    /**
     * Slider 0..100 gives exposure 0..5, so slider 0 leaves the picture as it is. Filters without
     * an adjustable value are left alone.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            if (filter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) filter).setExposure(range(percentage, 0.0f, 5.0f));
            }
        }

        private float range(int percentage, float start, float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
