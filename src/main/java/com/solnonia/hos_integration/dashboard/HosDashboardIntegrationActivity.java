/*
 * Activity that fills its content with a HosDashboardIntegrationFragment, adding one only when the
 * content area is empty, so a recreated activity does not get a second copy.
 */
package com.solnonia.hos_integration.dashboard;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class HosDashboardIntegrationActivity extends VtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getFragmentManager().findFragmentById(android.R.id.content) == null) {
            HosDashboardIntegrationFragment fragment = HosDashboardIntegrationFragment.getRecentDailyLogs();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }

    }
}
