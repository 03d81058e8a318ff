/*
 * Creates the preferences, ConfigSettings and Methods in onCreate, shows IntroFrg, and replaces it
 * with SettingsFrg when an IntroFinished message arrives. Fragments send messages through
 * scheduleTask, which sets a LiveData value that this activity observes as well. This observer
 * acts only on IntroFinished and UpdateScreenTimeOut and ignores the other kinds. The
 * keep-screen-on window flag follows ConfigSettings.getScreen, both at start and on each
 * UpdateScreenTimeOut.
 */
package com.obvevia.militarygps.way_points;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.way_points.common.Enums;
import com.obvevia.militarygps.way_points.common.Methods;
import com.obvevia.militarygps.way_points.intro.IntroFrg;
import com.obvevia.militarygps.way_points.model.TaskInfo;
import com.obvevia.militarygps.way_points.preferences.ConfigSettings;
import com.obvevia.militarygps.way_points.settings.SettingsFrg;

/**
 * Hosts the intro pages and, once they are done, the settings. Its task bus hands each message
 * to the observers at once, on the main thread.
 */
public class WayPointsPrepareActivity extends AppCompatActivity {

    /**
     * ConfigSettings reads SharedPrefs and writes through this single editor, which is created
     * once and reused for every apply.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;

    public ConfigSettings configSettings;
    public Methods methods;

    /**
     * setValue must run on the main thread. A call from another thread throws, and scheduleTask
     * catches and records that.
     */
    private final MutableLiveData<TaskInfo> taskInfo = new MutableLiveData<>();

    /**
     * Each call replaces the previous value, so an observer that attaches later receives only the
     * latest message.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object obj) {
        try {
            taskInfo.setValue(new TaskInfo(liveDataMsg, obj));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {
        return taskInfo;
    }

    /**
     * It is registered with the activity as lifecycle owner, so it receives values only while the
     * activity is at least started.
     */
    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            switch (info.liveDataMsg) {
                // The settings fragment replaces the intro in the same container.
                case IntroFinished:
                    commitFragment(new SettingsFrg(), "settingsFrg");
                    break;
                case UpdateScreenTimeOut:
                    updateScreenState();
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.way_points_activity_prepare);

            // The preferences must exist before ConfigSettings is used, because its getters read
            // SharedPrefs. The updateScreenState call below depends on this order.
            SharedPrefs = getSharedPreferences(getString(R.string.preference_file_key_waypoints), Context.MODE_PRIVATE);
            SharedPrefsEditor = SharedPrefs.edit();
            configSettings = new ConfigSettings(this);
            methods = new Methods();

            taskInfo.observe(this, taskInfoObserver);
            updateScreenState();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
            }
            // On recreation the fragment manager restores the fragment that was showing, so the
            // intro is added only on a fresh start.
            if (savedInstanceState == null) {
                commitFragment(new IntroFrg(), "introFrg");
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * replace swaps out whatever mainFragmentContainer holds. commitAllowingStateLoss lets the
     * change run even after state has been saved, but the change can then be lost if the activity
     * is restored.
     */
    private void commitFragment(Fragment fragment, String fragmentTag) {
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mainFragmentContainer, fragment, fragmentTag)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void updateScreenState() {
        try {
            // The stored value defaults to true, so a fresh install keeps the screen on.
            if (configSettings.getScreen()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
