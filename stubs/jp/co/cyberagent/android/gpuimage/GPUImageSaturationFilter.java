/*
 * Stand-in for GPUImage 1.x's GPUImageSaturationFilter (a renderer; the served 1.4.0 needs
 * OpenGL ES 2.0): keeps the saturation it is given; the view shows frames unfiltered.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }
}
