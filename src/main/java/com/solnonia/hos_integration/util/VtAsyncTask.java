package com.solnonia.hos_integration.util;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask tracked by AsyncTaskManager across activity re-creation: the manager hands it the
 * current activity (setActivity) and stops it (stop) when its activity pauses.
 */
public abstract class VtAsyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Attaches the task to the given activity, or detaches it when the activity is null.
     */
    public void setActivity(Activity activity) {
        if (activity == null) {
            detachActivity();
        } else {
            attachActivity(activity);
        }
    }

    /**
     * Cancels the task and lets go of its activity; onPostExecute no longer runs.
     */
    public void stop() {
        cancel(true);
        detachActivity();
    }

    protected abstract void attachActivity(Activity activity);

    protected abstract void detachActivity();
}
