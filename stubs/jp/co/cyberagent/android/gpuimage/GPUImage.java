/*
 * Stand-in for GPUImage 1.x's GPUImage (a renderer; the served 1.4.0 needs OpenGL ES 2.0): feeds
 * the camera's NV21 preview frames, decoded and turned upright, to its GPUImageView.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

public class GPUImage {

    private final GPUImageView view;

    GPUImage(GPUImageView view) {
        this.view = view;
    }

    /**
     * Shows every preview frame of the camera, rotated by degrees and mirrored as asked, and
     * starts the preview.
     */
    public void setUpCamera(Camera camera, final int degrees, final boolean flipHorizontal, final boolean flipVertical) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Bitmap frame = toBitmap(data, size.width, size.height, degrees, flipHorizontal, flipVertical);
                if (frame != null) view.showFrame(frame);
            }
        });
        camera.startPreview();
    }

    /**
     * NV21 to an upright ARGB bitmap. Decoded here rather than through YuvImage.compressToJpeg,
     * which is native and does nothing under Robolectric.
     */
    private static Bitmap toBitmap(byte[] nv21, int width, int height, int degrees, boolean flipH, boolean flipV) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) return null;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xff;
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
        Bitmap raw = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(raw, 0, 0, width, height, matrix, true);
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
