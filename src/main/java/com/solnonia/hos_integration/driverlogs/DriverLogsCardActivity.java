/*
 * Hosts DriverLogsCardFragment as the whole content view, for a logged-in user only.
 */
package com.solnonia.hos_integration.driverlogs;

import android.os.Bundle;

import com.solnonia.drivertraq.driverlog.DriverLogsCardFragment;
import com.solnonia.vtlib.util.VtActivity;

/**
 * View HOS logs activity
 */

public class DriverLogsCardActivity extends VtActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty-content check keeps a recreated activity from adding a second fragment.
        // Without a session, nothing is shown.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null && getUserSession() != null) {
            DriverLogsCardFragment driverLogsFragment = DriverLogsCardFragment.Companion.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, driverLogsFragment).commit();
        }
    }
}
