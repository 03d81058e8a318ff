/*
 * Stand-in for CameraX 1.0.0-alpha's entry point (no such version is served): keeps the bound
 * previews, unbinds them when their lifecycle is destroyed or on unbindAll.
 */
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class CameraX {

    private static final List<Preview> bound = new ArrayList<>();

    private CameraX() {
    }

    public static void bindToLifecycle(LifecycleOwner owner, final Preview... previews) {
        for (Preview preview : previews) {
            bound.add(preview);
            preview.bind();
        }
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event != Lifecycle.Event.ON_DESTROY) return;
                for (Preview preview : previews) {
                    preview.unbind();
                    bound.remove(preview);
                }
            }
        });
    }

    public static void unbindAll() {
        for (Preview preview : bound) preview.unbind();
        bound.clear();
    }
}
