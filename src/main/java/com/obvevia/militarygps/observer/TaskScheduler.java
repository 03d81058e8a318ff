package com.obvevia.militarygps.observer;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obvevia.militarygps.PrepareActivity;

/**
 * Hands each scheduled task to the LiveData observers on a later tick of the main thread, never
 * inside scheduleTask, so that an observer that subscribes in the same tick (the billing adapter
 * in ON_RESUME) is set up before the task reaches it. Tasks keep their order.
 */
public class TaskScheduler<T> implements LifecycleObserver {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<T> appTask = new MutableLiveData<>();

    public TaskScheduler(PrepareActivity context) {
    }

    protected TaskScheduler() {
    }

    public LiveData<T> getAppTask() {
        return appTask;
    }

    public void scheduleTask(T task) {
        handler.post(() -> appTask.setValue(task));
    }
}
