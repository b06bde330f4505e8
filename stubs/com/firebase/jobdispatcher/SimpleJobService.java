package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher (not served; Google Play services can't be had here): jobs
 * are run by starting their service, at once or through AlarmManager. Called members only.
 */
public abstract class SimpleJobService extends Service {

    public abstract int onRunJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(GooglePlayDriver.EXTRA_TAG);
        final Bundle extras = intent == null ? null : intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
        if (tag == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        JobParameters parameters = new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public Bundle getExtras() {
                return extras == null ? new Bundle() : extras;
            }
        };
        new Thread(() -> {
            onRunJob(parameters);
            stopSelf(startId);
        }, "SimpleJobService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
