/*
 * Maps a job tag to a Task obtained from the matching provider. The tag is checked against
 * RemoveOldAccountsTask's tag first, then FcmRegistrationTask's. An unknown tag throws
 * IllegalArgumentException instead of returning null, so callers must pass only these two tags.
 */
package com.solnonia.vtlib.services.jobs;

import kotlin.jvm.internal.Intrinsics;

import javax.inject.Provider;

public final class TaskFactory {
    private final Provider<RemoveOldAccountsTask> removeOldAccountsJobProvider;
    private final Provider<FcmRegistrationTask> fcmRegistrationJobProvider;

    public TaskFactory(Provider<RemoveOldAccountsTask> removeOldAccountsJobProvider, Provider<FcmRegistrationTask> fcmRegistrationJobProvider) {
        Intrinsics.checkParameterIsNotNull(removeOldAccountsJobProvider, "removeOldAccountsJobProvider");
        Intrinsics.checkParameterIsNotNull(fcmRegistrationJobProvider, "fcmRegistrationJobProvider");
        this.removeOldAccountsJobProvider = removeOldAccountsJobProvider;
        this.fcmRegistrationJobProvider = fcmRegistrationJobProvider;
    }

    public final Task createTask(String tag) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Task task;
        if (Intrinsics.areEqual(tag, RemoveOldAccountsTask.Companion.getTaskTag())) {
            // The provider is asked on each call, so the task's lifetime follows the provider's
            // own scoping.
            task = this.removeOldAccountsJobProvider.get();
            Intrinsics.checkExpressionValueIsNotNull(task, "removeOldAccountsJobProvider.get()");
        } else {
            if (!Intrinsics.areEqual(tag, FcmRegistrationTask.Companion.getTaskTag())) {
                // The message includes the rejected tag, so a mismatch can be traced from logs.
                throw new IllegalArgumentException(String.format("No task found for the given tag: '%s'", tag));
            }

            task = this.fcmRegistrationJobProvider.get();
            Intrinsics.checkExpressionValueIsNotNull(task, "fcmRegistrationJobProvider.get()");
        }

        return task;
    }
}
