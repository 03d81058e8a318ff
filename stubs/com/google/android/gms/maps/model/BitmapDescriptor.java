/*
 * Stand-in for Google Maps' BitmapDescriptor (Play services, not on these machines): the image of a
 * marker, kept either as a drawable resource id or as a bitmap. Made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
