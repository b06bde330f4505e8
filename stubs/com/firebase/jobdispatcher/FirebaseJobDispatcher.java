package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher (not served; Google Play services can't be had here): jobs
 * are run by starting their service, at once or through AlarmManager. Called members only.
 */
public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
