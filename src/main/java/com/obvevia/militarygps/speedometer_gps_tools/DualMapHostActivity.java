package com.obvevia.militarygps.speedometer_gps_tools;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.speedometer_gps_tools.common.Enums;
import com.obvevia.militarygps.speedometer_gps_tools.common.Methods;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;
import com.obvevia.militarygps.speedometer_gps_tools.preferences.ConfigSettings;

import java.util.ArrayList;

/**
 * The host of a dual map and of its dialogs (location info, dropped-pin info, settings): the
 * speedometer and the street view. It holds what the dialogs read and the task bus they talk
 * through; every message reaches the observers in its own main-loop turn, so a message sent while
 * another is being handled is not lost.
 */
public abstract class DualMapHostActivity extends AppCompatActivity {

    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    public ConfigSettings configSettings;
    public Methods methods;
    public ArrayList<PinsInfo> totalPinsInfo = new ArrayList<>();

    private final Handler taskHandler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<TaskInfo> taskInfo = new MutableLiveData<>();

    /**
     * The settings over the host's own preferences file, and the library's pin sets kept there.
     */
    protected void openSettings(String prefsName) {
        SharedPrefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPrefsEditor = SharedPrefs.edit();
        configSettings = new ConfigSettings(this);
        ArrayList<PinsInfo> pins = new Gson().fromJson(configSettings.getPins(), new TypeToken<ArrayList<PinsInfo>>() {
        }.getType());
        if (pins != null)
            totalPinsInfo = pins;
    }

    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object data) {
        try {
            final TaskInfo info = new TaskInfo(liveDataMsg, data);
            taskHandler.post(() -> taskInfo.setValue(info));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {
        return taskInfo;
    }
}
