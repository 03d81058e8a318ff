package com.obvevia.militarygps.billing.observer;

import com.obvevia.militarygps.SplashActivity;
import com.obvevia.militarygps.billing.model.AppTaskInfo;

/** The splash screen's task bus: the home screen's, carrying the billing messages. */
public class TaskScheduler extends com.obvevia.militarygps.observer.TaskScheduler<AppTaskInfo> {

    public TaskScheduler(SplashActivity context) {
    }
}
