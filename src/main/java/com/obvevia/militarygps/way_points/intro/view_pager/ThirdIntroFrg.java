/*
 * Third intro page, with Previous, Next and Skip buttons. Next and Previous pass NextPage and
 * PreviousPage to the activity's scheduleTask, and Skip passes IntroFinished, each with a null
 * second argument. The host activity is stored in onAttach, and the layout is inflated and its
 * listeners attached once in onCreateView.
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

public class ThirdIntroFrg extends Fragment implements View.OnClickListener {
    private Button previousBtn, skipBtn, nextBtn;
    private WayPointsPrepareActivity context;
    private View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Requires a WayPointsPrepareActivity host; onClick uses this field for every button.
        this.context = (WayPointsPrepareActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is returned on later calls, so inflation and listener setup happen only
        // once.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.way_points_fragment_third_intro, container, false);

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
                case R.id.introNextBtn:
                    // From position 2 this advances to the last page.
                    context.scheduleTask(Enums.LiveDataMsg.NextPage, null);
                    break;
                case R.id.introPreviousBtn:
                    // From position 2 this goes back to the second page.
                    context.scheduleTask(Enums.LiveDataMsg.PreviousPage, null);
                    break;

                case R.id.introSkipBtn:
                    context.scheduleTask(Enums.LiveDataMsg.IntroFinished, null);
                    break;
                // Ids other than the three buttons are ignored, though the delayed task in finally
                // still runs for them.
                default:
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Runs in finally, so the clicked view is set enabled after 200 ms even when
            // scheduleTask throws and the error is recorded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }
}
