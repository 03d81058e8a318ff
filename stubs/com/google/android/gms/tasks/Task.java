/*
 * Stand-in for Play services' Task (not on these machines): runs its work on the main thread
 * (posted to the main Looper) and then tells its listeners, on the main thread, whether it
 * succeeded. Listeners added after completion are told too. The public constructor takes the work
 * (the served Task is made by the library itself).
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task(Callable<TResult> work) {
        main.post(() -> {
            try {
                result = work.call();
            } catch (Exception e) {
                exception = e;
            }
            complete = true;
            for (Runnable r : waiting) r.run();
            waiting.clear();
        });
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    /** The listener is dropped if the activity is finishing or destroyed by the time the task ends. */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        whenComplete(activity, () -> {
            if (exception == null) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(null, listener);
    }

    /** The listener is dropped if the activity is finishing or destroyed by the time the task ends. */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        whenComplete(activity, () -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }

    private void whenComplete(Activity activity, Runnable call) {
        Runnable scoped = () -> {
            if (activity == null || !(activity.isFinishing() || activity.isDestroyed())) call.run();
        };
        main.post(() -> {
            if (complete) scoped.run();
            else waiting.add(scoped);
        });
    }
}
