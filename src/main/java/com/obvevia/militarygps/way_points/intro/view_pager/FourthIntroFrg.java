/*
 * Last intro page: Previous asks the activity to move the pager back, while Next and Skip both end
 * the intro because there is no later page. Each button passes a message to the activity's
 * scheduleTask with a null second argument. The activity is captured in onAttach and the layout is
 * wired once in onCreateView.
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

public class FourthIntroFrg extends Fragment implements View.OnClickListener {
    private Button previousBtn, skipBtn, nextBtn;
    private WayPointsPrepareActivity context;
    private View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a WayPointsPrepareActivity; onClick calls scheduleTask on this field.
        this.context = (WayPointsPrepareActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the three listeners from being attached again.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.way_points_fragment_fourth_intro, container, false);

                previousBtn = rootView.findViewById(R.id.introPreviousBtn);
                previousBtn.setOnClickListener(this);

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
            switch (view.getId()) {
                case R.id.introPreviousBtn:
                    // Moves the pager from the last page back to the third.
                    context.scheduleTask(Enums.LiveDataMsg.PreviousPage, null);
                    break;

                case R.id.introSkipBtn:
                // Next shares Skip's case: this page sits at position 3, the last of the adapter's
                // four, so going forward means finishing the intro.
                case R.id.introNextBtn:
                    context.scheduleTask(Enums.LiveDataMsg.IntroFinished, null);
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Runs in finally, so 200 ms after any click the clicked view is set enabled, even if
            // scheduleTask threw.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }
}
