package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher (not served; Google Play services can't be had here): jobs
 * are run by starting their service, at once or through AlarmManager. Called members only.
 */
public final class Trigger {
    public static final JobTrigger NOW = new JobTrigger(0, 0);

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}
