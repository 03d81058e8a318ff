/*
 * Queues TaskInfo messages and releases them through a LiveData on a repeating timer tied to a
 * lifecycle. scheduleTask adds messages to pendingTasks under its lock. On each tick the timer
 * first publishes at most one message from pendingValues with setValue, then doPendings moves at
 * most one message from pendingTasks into pendingValues. A scheduled message therefore reaches
 * observers no sooner than the tick after the one that moves it. The timer starts on resume, is
 * cancelled on pause, and is discarded along with the LiveData on destroy.
 */
package com.obvevia.militarygps.direction_camera.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.direction_camera.common.AppTimer;
import com.obvevia.militarygps.direction_camera.common.Const;
import com.obvevia.militarygps.direction_camera.model.TaskInfo;

import java.util.LinkedList;
import java.util.Queue;

public class TaskScheduler implements LifecycleObserver {
    private AppTimer appTimer;
    /**
     * Guards doPendings against reentry: while it is true, another call returns at once without
     * taking a task.
     */
    private Boolean busy = false;
    private MutableLiveData<TaskInfo> tasks = new MutableLiveData();
    private final Queue<TaskInfo> pendingTasks = new LinkedList();
    /**
     * Holds messages that doPendings has accepted and that wait for the next tick to publish them;
     * only the tick reads from it.
     */
    private final Queue<TaskInfo> pendingValues = new LinkedList();
    private DirectionCameraPrepareActivity context;

    public TaskScheduler(DirectionCameraPrepareActivity context){
        this.context = context;
    }

    public TaskScheduler() {

    }

    public LiveData<TaskInfo> getAppTask() {
        return tasks;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void create() {
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        // Getters called after this receive the new object. Observers attached to the old one get
        // nothing more, because setValue now targets the new field.
        tasks = new MutableLiveData<>();
        if (appTimer != null) {
            appTimer.cancel();
            appTimer = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        if (appTimer != null) {
            appTimer.cancel();
            // Marking the timer paused lets startTimer restart this same instance on the next
            // resume instead of building a new one.
            appTimer.paused = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        startTimer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stop() {

    }

    private void startTimer() {
        // A timer is built only when none exists, which is the first resume or after destroy.
        // After a pause, the paused flag is true, so the cancelled timer is started again and the
        // flag is cleared.
        if (appTimer == null) {
            // A Long.MAX_VALUE total with Const.TIMER_REQUEST_DELAY as the interval makes the
            // timer tick at that interval with no practical end, and onFinish restarts it in any
            // case.
            appTimer = new AppTimer(Long.MAX_VALUE, Const.TIMER_REQUEST_DELAY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    TaskInfo appTaskVal = pendingValues.poll();
                    if (appTaskVal != null) {
                        // LiveData.setValue is only allowed on the main thread. Publishing one
                        // value per tick means three queued values reach observers over three
                        // ticks.
                        tasks.setValue(appTaskVal);
                    }
                    doPendings();

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    this.start();
                }
            };
        }
        if (appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }

    /**
     * The message only joins pendingTasks here. A later tick's doPendings forwards it, and the
     * tick after that publishes it.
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
        synchronized (busy) {
            if (busy)
                return;
            busy = true;
        }
        try {
            TaskInfo appTaskVal;
            synchronized (pendingTasks) {
                // Only one task is taken per pass, so a burst of N scheduled tasks needs N ticks
                // to move across.
                appTaskVal = pendingTasks.poll();
            }
            if (appTaskVal != null) {
                // UpdateCoordinates, Share, SMS and GalleryUpdated are forwarded unchanged.
                // Undefined matches no case, so such a message is dropped. A null liveDataMsg
                // throws NullPointerException, which is recorded, and that task is lost.
                switch (appTaskVal.liveDataMsg) {
                    case UpdateCoordinates: {
                        synchronized (pendingValues) {
                            pendingValues.add(appTaskVal);
                        }
                        break;
                    }
                    case Share: {
                        synchronized (pendingValues) {
                            pendingValues.add(appTaskVal);
                        }
                        break;
                    }
                    case SMS: {
                        synchronized (pendingValues) {
                            pendingValues.add(appTaskVal);
                        }
                        break;
                    }
                    case GalleryUpdated: {
                        synchronized (pendingValues) {
                            pendingValues.add(appTaskVal);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        finally {
            // Clearing busy in finally keeps one failed pass from blocking every later pass.
            synchronized (busy) {
                //available now
                busy = false;
            }
        }
    }
}
