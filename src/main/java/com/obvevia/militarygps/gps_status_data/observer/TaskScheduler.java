package com.obvevia.militarygps.gps_status_data.observer;

/**
 * The GPS status host's task bus: the home screen's, carrying the host's task type T.
 */
public class TaskScheduler<T> extends com.obvevia.militarygps.observer.TaskScheduler<T> {
}
