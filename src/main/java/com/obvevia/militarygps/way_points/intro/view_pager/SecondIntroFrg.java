/*
 * Second intro page, offering all three buttons. Previous and Next send PreviousPage and NextPage
 * to the activity's scheduleTask, which IntroFrg's observer turns into pager moves when those
 * messages reach it as TaskInfo; Skip sends IntroFinished. The activity is stored in onAttach and
 * the layout is inflated and wired once in onCreateView.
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

public class SecondIntroFrg extends Fragment implements View.OnClickListener {
    private Button previousBtn, skipBtn, nextBtn;

    private WayPointsPrepareActivity context;
    private View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Cast fails for any host other than WayPointsPrepareActivity, and onClick depends on this
        // field.
        this.context = (WayPointsPrepareActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is kept, so later calls return it without re-binding the
        // buttons.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.way_points_fragment_second_intro, container, false);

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
                    // From position 1 this returns the pager to the first page.
                    context.scheduleTask(Enums.LiveDataMsg.PreviousPage, null);
                    break;

                case R.id.introNextBtn:
                    // From position 1 this advances to the third page.
                    context.scheduleTask(Enums.LiveDataMsg.NextPage, null);
                    break;

                case R.id.introSkipBtn:
                    context.scheduleTask(Enums.LiveDataMsg.IntroFinished, null);
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Scheduled in finally, so the clicked view is set enabled 200 ms later whether or not
            // the switch threw; the exception itself is only recorded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }
}
