/*
 * Runs a main-thread loop that moves one queued task per tick into a second queue, and publishes
 * one value per tick from that queue through LiveData. Other tasks pass through unchanged. A
 * GetWeather task instead starts a worker thread that puts its answer straight into the value
 * queue. Both queues have their own locks because the worker thread writes one of them. The loop
 * starts on resume and stops on pause or destroy, and queued tasks wait in between.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.observer;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.common.Const;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.model.Enums;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Collects tasks from scheduleTask and hands them to LiveData observers, one every 100 ms tick
 * while the owner is resumed. GetWeather is answered here: the visibility at the location, asked
 * of the weather service, comes back as GetWhetherDone with an Integer in metres.
 */
public class TaskScheduler implements LifecycleObserver {

    /**
     * Preference (in the host's SharedPrefs) holding the weather service's address.
     */
    public static final String WEATHER_URL_KEY = "weather_url";
    /**
     * Used when the preference is unset; getWeather appends lat and lon query parameters to
     * whichever address is used.
     */
    public static final String WEATHER_URL_DEFAULT = "https://api.openweathermap.org/data/2.5/weather";

    private MutableLiveData<TaskInfo> tasks = new MutableLiveData<>();
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();
    /**
     * Shared with the weather worker thread, so every access holds this queue's lock.
     */
    private final Queue<TaskInfo> pendingValues = new LinkedList<>();
    private GeoCameraPrepareActivity context;
    /**
     * Bound to the main looper, so tick and its setValue run on the main thread, which LiveData's
     * setValue requires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read at the end of each tick; clearing it in pause ends the repost chain.
     */
    private boolean running = false;

    public TaskScheduler(GeoCameraPrepareActivity context) {
        this.context = context;
    }

    public LiveData<TaskInfo> getAppTask() {
        return tasks;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        // Without this guard a second resume would start a second tick chain and double the rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void pause() {
        running = false;
        // Drops the delayed tick already posted; the queued tasks and values stay for the next
        // resume.
        handler.removeCallbacks(tick);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        pause();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                // Each tick publishes at most one value, then takes on at most one new task.
                TaskInfo appTaskVal;
                synchronized (pendingValues) {
                    appTaskVal = pendingValues.poll();
                }
                if (appTaskVal != null) {
                    // Observers run inside setValue, so their exceptions land in the catch below.
                    // A non-weather task is moved in one tick and published in the next, so it
                    // takes at least two ticks.
                    tasks.setValue(appTaskVal);
                }
                doPendings();
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
            // Reposting comes after the catch, so a failing tick does not stop the loop.
            if (running) {
                handler.postDelayed(this, Const.TIMER_REQUEST_DELAY);
            }
        }
    };

    /**
     * Only enqueues; nothing happens to the task until a tick runs while resumed.
     */
    public void scheduleTask(TaskInfo appTaskVal) {
        try {
            synchronized (pendingTasks) {
                pendingTasks.add(appTaskVal);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void doPendings() {
        TaskInfo appTaskVal;
        synchronized (pendingTasks) {
            appTaskVal = pendingTasks.poll();
        }
        if (appTaskVal == null) {
            return;
        }
        if (appTaskVal.liveDataMsg == Enums.LiveDataMsg.GetWeather) {
            // The payload must be a Location; anything else throws a ClassCastException, which
            // tick records.
            getWeather((Location) appTaskVal.data);
        } else {
            synchronized (pendingValues) {
                pendingValues.add(appTaskVal);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  WEATHER
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Asks on its own thread; nothing is posted back when the service cannot be reached or gives
     * no visibility.
     */
    private void getWeather(Location location) {
        // Locale.US keeps a dot as the decimal sign, and %.4f rounds, e.g. 48.85661 becomes
        // 48.8566. The URL is built on the calling thread, before the worker starts.
        final String url = String.format(Locale.US, "%s?lat=%.4f&lon=%.4f",
                context.SharedPrefs.getString(WEATHER_URL_KEY, WEATHER_URL_DEFAULT), location.getLatitude(), location.getLongitude());
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A non-200 reply gives no result; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                JSONObject weather = new JSONObject(out.toString("UTF-8"));
                if (weather.has("visibility")) {
                    // A visibility that is not a number makes getInt throw, and the catch records
                    // it, so nothing is posted.
                    TaskInfo done = new TaskInfo(Enums.LiveDataMsg.GetWhetherDone, weather.getInt("visibility"));
                    synchronized (pendingValues) {
                        pendingValues.add(done);
                    }
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
