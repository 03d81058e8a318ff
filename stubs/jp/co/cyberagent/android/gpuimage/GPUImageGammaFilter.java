/*
 * Stand-in for GPUImage 1.x's GPUImageGammaFilter (a renderer; the served 1.4.0 needs OpenGL
 * ES 2.0): keeps the gamma it is given; the view shows frames unfiltered.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {

    private final float gamma;

    public GPUImageGammaFilter(float gamma) {
        this.gamma = gamma;
    }
}
