/*
 * Stand-in for CameraX 1.0.0-alpha's PreviewConfig (no such version is served): holds the
 * target resolution of a preview.
 */
package androidx.camera.core;

import android.util.Size;

public class PreviewConfig {

    private final Size targetResolution;

    private PreviewConfig(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public Size getTargetResolution() {
        return targetResolution;
    }

    public static class Builder {
        private Size targetResolution = new Size(640, 480);

        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(targetResolution);
        }
    }
}
