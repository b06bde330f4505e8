package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher (not served; Google Play services can't be had here): jobs
 * are run by starting their service, at once or through AlarmManager. Called members only.
 */
public class JobTrigger {
    final int windowStartSeconds;
    final int windowEndSeconds;

    JobTrigger(int windowStartSeconds, int windowEndSeconds) {
        this.windowStartSeconds = windowStartSeconds;
        this.windowEndSeconds = windowEndSeconds;
    }
}
