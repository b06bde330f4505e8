/*
 * Keeps one process-wide registry of VtAsyncTask objects so they can all be stopped together or
 * pointed at a new Activity. removeTask stops a task before dropping it, while stopAll stops every
 * task but leaves each one in the list.
 */
package com.solnonia.hos_integration.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AsyncTaskManager {

    private final List<VtAsyncTask> tasks = new ArrayList<>();

    private static AsyncTaskManager theInstance = null;

    /**
     * Creates the single instance on first call; the second null check inside the class lock stops
     * two racing first callers from each building one.
     */
    public static AsyncTaskManager getInstance() {
        if (theInstance == null) {
            synchronized (AsyncTaskManager.class) {
                if (theInstance == null) {
                    theInstance = new AsyncTaskManager();
                }
            }
        }

        return theInstance;
    }

    public void addTask(Activity activity, VtAsyncTask task) {
        tasks.add(task);
        if (activity != null) {
            task.setActivity(activity);
        }
    }

    public void removeTask(VtAsyncTask task) {
        task.stop();
        tasks.remove(task);
    }

    public void stopAll() {
        for (VtAsyncTask task : tasks) {
            task.stop();
        }
    }

    /**
     * Gives every registered task the same Activity, for example a replacement one.
     */
    public void updateActivity(Activity activity) {
        for (VtAsyncTask task : tasks) {
            task.setActivity(activity);
        }
    }
}
