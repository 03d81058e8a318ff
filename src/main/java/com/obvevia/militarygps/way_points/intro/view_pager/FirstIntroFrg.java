/*
 * First intro page: its Next button asks the activity to advance the pager and its Skip button
 * ends the intro. Both pass a message to the activity's scheduleTask with a null second argument.
 * The host activity is captured in onAttach, and the layout is inflated and wired once in
 * onCreateView.
 */
package com.obvevia.militarygps.way_points.intro.view_pager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.way_points.WayPointsPrepareActivity;
import com.obvevia.militarygps.way_points.common.Enums;

public class FirstIntroFrg extends Fragment implements View.OnClickListener {
    private Button skipBtn, nextBtn;

    private WayPointsPrepareActivity context;
    private View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onClick relies on this field, so the host must be a WayPointsPrepareActivity or the cast
        // throws.
        this.context = (WayPointsPrepareActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is reused on later calls, so the click listeners are attached only once.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.way_points_fragment_first_intro, container, false);

                nextBtn = rootView.findViewById(R.id.introNextBtn);
                nextBtn.setOnClickListener(this);

                skipBtn = rootView.findViewById(R.id.introSkipBtn);
                skipBtn.setOnClickListener(this);

            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(final View view) {
        try {
            // This page has no Previous button, so only Next and Skip are handled; any other id
            // does nothing.
            switch (view.getId()) {
                case R.id.introNextBtn:
                    context.scheduleTask(Enums.LiveDataMsg.NextPage, null);
                    break;
                case R.id.introSkipBtn:
                    context.scheduleTask(Enums.LiveDataMsg.IntroFinished, null);
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Because this runs in finally, the clicked view is set enabled 200 ms later whether
            // or not scheduleTask threw.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }
}
