/*
 * Stand-in for GPUImage 1.x's GPUImageFilter (a renderer; the served 1.4.0 needs OpenGL ES 2.0).
 * The base of every filter; here it only receives the frames the view shows, unfiltered.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {

    /** Called with each frame the view shows; filters that do not record ignore it. */
    void onFrame(Bitmap frame) {
    }
}
