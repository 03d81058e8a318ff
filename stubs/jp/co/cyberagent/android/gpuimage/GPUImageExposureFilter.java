/*
 * Stand-in for GPUImage 1.x's GPUImageExposureFilter (a renderer; the served 1.4.0 needs OpenGL
 * ES 2.0): keeps the exposure it is given; the view shows frames unfiltered.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
