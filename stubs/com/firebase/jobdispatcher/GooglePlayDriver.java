package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Stand-in for Firebase JobDispatcher (not served; Google Play services can't be had here): jobs
 * are run by starting their service, at once or through AlarmManager. Called members only.
 */
public class GooglePlayDriver implements Driver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        // Unlike the library, which hands jobs to Google Play services, this starts the service at
        // once or by an AlarmManager alarm, ignoring the window end.
        Intent intent = new Intent(context, job.service)
                .putExtra(EXTRA_TAG, job.tag)
                .putExtra(EXTRA_EXTRAS, job.extras);
        long delayMillis = job.trigger.windowStartSeconds * 1000L;
        if (delayMillis == 0 && !job.recurring) {
            context.startService(intent);
            return;
        }
        PendingIntent pending = PendingIntent.getService(context, job.tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long at = SystemClock.elapsedRealtime() + delayMillis;
        if (job.recurring) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, at, Math.max(delayMillis, 60000L), pending);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, at, pending);
        }
    }
}
