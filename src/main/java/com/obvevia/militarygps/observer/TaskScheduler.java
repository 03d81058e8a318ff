package com.obvevia.militarygps.observer;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.PrepareActivity;
import com.obvevia.militarygps.common.Const;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Collects tasks from scheduleTask and hands them, one a 100 ms tick, to the LiveData observers
 * on the main thread, never inside scheduleTask, so an observer that subscribes in the same tick
 * (the billing adapter in ON_RESUME) is set up before a task reaches it. The ticks run while the
 * owner is resumed; tasks sent meanwhile wait. T is the host's task type.
 */
public class TaskScheduler<T> implements LifecycleObserver {
    private final MutableLiveData<T> tasks = new MutableLiveData<>();
    private final Queue<T> pendingTasks = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean paused = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                T appTaskVal;
                synchronized (pendingTasks) {
                    appTaskVal = pendingTasks.poll();
                }
                if (appTaskVal != null) {
                    tasks.setValue(appTaskVal);
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
            if (!paused)
                handler.postDelayed(this, Const.TIMER_REQUEST_DELAY);
        }
    };

    public TaskScheduler(PrepareActivity context) {
    }

    protected TaskScheduler() {
    }

    public LiveData<T> getAppTask() {
        return tasks;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        if (paused) {
            paused = false;
            handler.postDelayed(tick, Const.TIMER_REQUEST_DELAY);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void pause() {
        paused = true;
        handler.removeCallbacks(tick);
    }

    public void scheduleTask(T appTaskVal) {
        try {
            synchronized (pendingTasks) {
                pendingTasks.add(appTaskVal);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
