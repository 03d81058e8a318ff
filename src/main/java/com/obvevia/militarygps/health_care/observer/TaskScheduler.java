package com.obvevia.militarygps.health_care.observer;

import com.obvevia.militarygps.health_care.HealthCarePrepareActivity;
import com.obvevia.militarygps.health_care.model.TaskInfo;

/**
 * The health care host's task bus, carrying this package's TaskInfo.
 */
public class TaskScheduler extends com.obvevia.militarygps.gps_status_data.observer.TaskScheduler<TaskInfo> {
    private HealthCarePrepareActivity context;

    public TaskScheduler(HealthCarePrepareActivity context) {
        this.context = context;
    }
}
