/*
 * Hosts the intro pager and moves it one page right or left when the activity's LiveData delivers
 * a TaskInfo whose message is NextPage or PreviousPage. The host activity is captured in onAttach,
 * the pager and its four-page adapter are built once in onCreateView, and the observer is
 * registered in onResume. The page fragments send these same messages to the activity's
 * scheduleTask.
 */
package com.obvevia.militarygps.way_points.intro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.way_points.WayPointsPrepareActivity;
import com.obvevia.militarygps.way_points.intro.view_pager.ViewPagerAdapter;
import com.obvevia.militarygps.way_points.model.TaskInfo;

public class IntroFrg extends Fragment {
    /**
     * Null until the first onResume registers the observer, and set back to null in onDestroy; the
     * check in onResume tests this null state.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(@Nullable TaskInfo taskInfo) {
            try {
                // A null taskInfo throws here and is recorded by the catch instead of crashing;
                // any other message value matches no case and has no effect.
                switch (taskInfo.liveDataMsg) {
                    case NextPage:
                        // arrowScroll moves the pager to the adjacent page in the given direction,
                        // so each NextPage message steps forward once.
                        viewPager.arrowScroll(View.FOCUS_RIGHT);
                        break;
                    case PreviousPage:
                        viewPager.arrowScroll(View.FOCUS_LEFT);
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private WayPointsPrepareActivity context;
    private View rootView;
    /*
     * To indicate the pages
     * */
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every resume, so this null check keeps the observer from being
        // registered twice. The fragment is the lifecycle owner, so delivery follows this
        // fragment's lifecycle and the observer is dropped when the fragment is destroyed.
        if (taskInfoChanged == null) {
            taskInfoChanged = context.getTaskInfoForObserve();
            taskInfoChanged.observe(this, taskInfoObserver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes the null check in onResume true again, so a later onResume
        // fetches the LiveData and registers the observer anew.
        taskInfoChanged = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a WayPointsPrepareActivity; any other host makes this cast throw
        // outside any catch.
        this.context = (WayPointsPrepareActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is kept and returned on later calls, so the pager and adapter
        // are built once per fragment instance; if inflation throws, rootView stays null and null
        // is returned.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.way_points_fragment_intro, container, false);
                viewPager = rootView.findViewById(R.id.introViewPager);
                // The child fragment manager nests the page fragments under this fragment rather
                // than under the activity.
                adapter = new ViewPagerAdapter(getChildFragmentManager());
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        //Nothing to be implemented yet
                    }

                    @Override
                    public void onPageSelected(int position) {
                        //Nothing to be implemented yet
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        //Nothing to be implemented yet
                    }
                });
                // The adapter's count of 4 bounds how far arrowScroll can move the pager.
                viewPager.setAdapter(adapter);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }
}
