/*
 * Hands out the schedulers for I/O work and main-thread delivery.
 */
package com.solnonia.vtlib.scheduler;

import io.reactivex.Scheduler;

public interface SchedulerProvider {
    Scheduler getIoScheduler();

    Scheduler getMainThreadScheduler();
}
