/*
 * Stand-in for GPUImage 1.x's GPUImageFilterGroup (a renderer; the served 1.4.0 needs OpenGL
 * ES 2.0): keeps its filters in order and hands each shown frame to them.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = new ArrayList<>(filters);
    }

    @Override
    void onFrame(Bitmap frame) {
        for (GPUImageFilter filter : filters) {
            filter.onFrame(frame);
        }
    }
}
