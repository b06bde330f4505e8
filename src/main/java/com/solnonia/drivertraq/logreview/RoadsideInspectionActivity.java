package com.solnonia.drivertraq.logreview;

import android.os.Bundle;

import com.solnonia.drivertraq.driverlog.DriverLogsCardFragment;
import com.solnonia.vtlib.util.VtActivity;

/**
 * The roadside inspection review: the driver's logs, shown to the inspector. The app stays in
 * roadside inspection mode (and the main screen brings this screen back) until the driver leaves
 * it with Back.
 */
public class RoadsideInspectionActivity extends VtActivity {
    public static final Companion Companion = new Companion();

    /** Days before today that an inspector reviews in the USA (the current day and the 7 before). */
    private static final int USA_REVIEW_DAYS = 7;

    public static final class Companion {
        private Companion() {
        }

        public final int getUsaReviewDays() {
            return USA_REVIEW_DAYS;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAppComponent().getPreferencesStore().setRoadsideInspectionMode(true);

        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, DriverLogsCardFragment.Companion.newInstance()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        getAppComponent().getPreferencesStore().setRoadsideInspectionMode(false);
        super.onBackPressed();
    }
}
