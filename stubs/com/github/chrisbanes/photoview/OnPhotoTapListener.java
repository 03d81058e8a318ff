/*
 * Replacement for PhotoView 2.x's OnPhotoTapListener (com.github.chrisbanes.photoview, served
 * only from JitPack).
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /** x and y are fractions (0..1) of the picture's shown width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
