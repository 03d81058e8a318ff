/*
 * Stand-in for GPUImage 1.x's GPUImageTransformFilter (a renderer; the served 1.4.0 needs OpenGL
 * ES 2.0): keeps the 4x4 transform it is given; the view shows frames unfiltered.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTransformFilter extends GPUImageFilter {

    private float[] transform3D = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D.clone();
    }
}
