/*
 * Sets the task factory field of a job service from outside, for injection code to call.
 */
package com.solnonia.vtlib.services;

import com.solnonia.vtlib.services.jobs.TaskFactory;

public final class VtJobServiceInjector {

    public static void setJobFactory(VtJobService service, TaskFactory jobFactory) {
        service.jobFactory = jobFactory;
    }
}
