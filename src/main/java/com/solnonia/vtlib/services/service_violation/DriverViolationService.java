/*
 * Runs a task on the worker handler once a minute that calls reset on the session's HOS algorithm
 * update manager. onStart schedules the task to run at once. onStop cancels it. In debug mode,
 * each start and stop shows a toast.
 */
package com.solnonia.vtlib.services.service_violation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceAwareService;

import org.joda.time.Duration;

public final class DriverViolationService extends PreferenceAwareService {

    private final IHosAlgUpdateManager hosAlgUpdateManager;
    /**
     * The task reposts itself, so it keeps running until its callbacks are removed.
     */
    private final Runnable recalculationTask;

    /**
     * This one-minute period sets the delay between reset calls.
     */
    private final Duration recalculationFrequency = Duration.standardMinutes(1);

    public DriverViolationService(
            Context context,
            final Handler workerHandler,
            IUserSession userSession,
            AppPreferences devicePrefs,
            SharedPreferences sharedPrefs) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        hosAlgUpdateManager = userSession.getHosAlgUpdateManager();

        recalculationTask = new Runnable() {
            @Override
            public void run() {
                hosAlgUpdateManager.reset();
                // The task reschedules itself after each reset on the same handler, so the
                // interval is measured from the end of one run to the start of the next.
                workerHandler.postDelayed(this, recalculationFrequency.getMillis());
            }
        };
    }

    @Override
    protected void onStart() {
        // Pending copies are removed before posting so that a second onStart does not start a
        // second chain of resets.
        getWorkerHandler().removeCallbacks(recalculationTask);
        getWorkerHandler().post(recalculationTask);

        if (getDevicePrefs().isDebugMode()) {
            String message = getContext().getString(R.string.driver_violation_service_started);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        getWorkerHandler().removeCallbacks(recalculationTask);

        if (getDevicePrefs().isDebugMode()) {
            String message = getContext().getString(R.string.driver_violation_service_stopped);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
