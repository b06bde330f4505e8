package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting (not served): the app's reports are written to the
 * Android log instead of being sent to the crash service. Called members only.
 */
public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "Reported: " + throwable, throwable);
    }
}
