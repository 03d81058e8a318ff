/*
 * Stand-in for CameraX 1.0.0-alpha's Preview use case (no such version is served). The camera is
 * a device and is not rebuilt: once bound, the preview hands its listener a surface texture of
 * the configured size, on the main thread, as CameraX does when the camera opens.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

public class Preview {

    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;
    private SurfaceTexture surfaceTexture;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    void bind() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || surfaceTexture != null) return;
                surfaceTexture = new SurfaceTexture(0);
                surfaceTexture.setDefaultBufferSize(config.getTargetResolution().getWidth(), config.getTargetResolution().getHeight());
                listener.onUpdated(new PreviewOutput(surfaceTexture));
            }
        });
    }

    void unbind() {
        listener = null;
        surfaceTexture = null;
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static class PreviewOutput {
        private final SurfaceTexture surfaceTexture;

        PreviewOutput(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }
    }
}
