package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher (not served; Google Play services can't be had here): jobs
 * are run by starting their service, at once or through AlarmManager. Called members only.
 */
public interface JobParameters {
    String getTag();

    Bundle getExtras();
}
