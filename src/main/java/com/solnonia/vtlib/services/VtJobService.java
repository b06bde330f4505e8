/*
 * Runs background jobs through the Firebase JobDispatcher and schedules the two jobs it uses. Each
 * job is identified by a tag; onRunJob asks the injected TaskFactory for the task matching that
 * tag and returns the task's result for the job's extras. The factory is filled in during
 * onCreate, so it is only usable once the service has been created. Scheduling goes through the
 * static Companion holder, which builds a dispatcher on a Google Play driver from the application
 * context on every call.
 */
package com.solnonia.vtlib.services;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.jobs.FcmRegistrationTask;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsTask;
import com.solnonia.vtlib.services.jobs.TaskFactory;

/*
 * Our Firebase JobDispatcher service.
 */
public final class VtJobService extends SimpleJobService {

    public static final Companion Companion = new Companion();

    /**
     * Set from outside, either by the component injection in onCreate or by VtJobServiceInjector.
     * onRunJob uses it without a null check.
     */
    public TaskFactory jobFactory;

    @Override
    public void onCreate() {
        super.onCreate();

        VtApplication.Companion.getInstance().getAppComponent().serviceComponentBuilder().build().inject(this);
    }

    @Override
    public int onRunJob(JobParameters jobParams) {
        TaskFactory factory = this.jobFactory;

        String tag = jobParams.getTag();

        // Handling of an unknown tag is left entirely to createTask. The int returned by run
        // becomes the job result reported to the dispatcher.
        return factory.createTask(tag).run(jobParams.getExtras());
    }

    // Both jobs: the token registration now and the daily removal of old accounts
    public static void scheduleJobs(Context context) {
        Companion.scheduleOneOff(context);
        Companion.scheduleDaily(context);
    }

    public static void start(Context context) {
        scheduleJobs(context);
    }

    public static final class Companion {
        private Companion() {
        }

        // Registers the refreshed messaging token
        public final void schedule(Context context) {
            scheduleOneOff(context);
        }

        public final void scheduleOneOff(Context context) {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));

            // Trigger.NOW lets the token registration run as soon as the dispatcher allows.
            // mustSchedule is used, so a failed scheduling surfaces as an exception rather than a
            // returned code.
            dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(VtJobService.class).setTag(FcmRegistrationTask.Companion.getTaskTag()).setConstraints(new int[]{2}).setLifetime(2).setTrigger(Trigger.NOW).build());
        }

        public final void scheduleDaily(Context context) {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
            // executionWindow takes seconds, so the recurring job may run between 86400 s (24 h)
            // and 90000 s (25 h) after each scheduling, a one-hour window.
            dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(VtJobService.class).setTag(RemoveOldAccountsTask.Companion.getTaskTag()).setRecurring(true).setLifetime(2).setTrigger(Trigger.executionWindow(86400, 90000)).build());
        }
    }
}
