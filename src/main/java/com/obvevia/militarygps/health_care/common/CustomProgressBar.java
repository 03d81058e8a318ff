/*
 * Builds one untitled, transparent dialog around a ProgressBar on first use, then shows or hides
 * that same dialog. Repeated shows never stack a second dialog, and hide does nothing unless the
 * dialog is showing.
 */
package com.obvevia.militarygps.health_care.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.health_care.HealthCarePrepareActivity;

/**
 * A spinning wheel over the screen while a request is under way.
 */
public class CustomProgressBar {

    private final HealthCarePrepareActivity context;
    private Dialog dialog;

    public CustomProgressBar(HealthCarePrepareActivity context) {
        this.context = context;
    }

    public void show() {
        try {
            // Built once, on the first show, and reused afterwards.
            if (dialog == null) {
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(new ProgressBar(context));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Skipped while the host is finishing or when the dialog is already up, so a second
            // show adds nothing.
            if (!context.isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void hide() {
        try {
            // A hide that comes before any show, or a second hide, does nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
