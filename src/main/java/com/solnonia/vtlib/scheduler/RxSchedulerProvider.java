/*
 * Supplies RxJava's shared I/O thread pool and the scheduler that runs work on Android's main
 * thread, letting callers do blocking work on the first and deliver results on the second.
 */
package com.solnonia.vtlib.scheduler;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class RxSchedulerProvider implements SchedulerProvider {
    @Override
    public Scheduler getIoScheduler() {
        Scheduler scheduler = Schedulers.io();
        return scheduler;
    }

    @Override
    public Scheduler getMainThreadScheduler() {
        Scheduler scheduler = AndroidSchedulers.mainThread();
        return scheduler;
    }
}
