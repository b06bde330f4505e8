/*
 * Hosts a DriverOptionsFragment as the whole screen content. It adds the fragment only when none
 * is attached, so a recreated activity keeps the restored fragment instead of stacking a second
 * one.
 */
package com.solnonia.drivertraq.driver_options;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public final class DriverOptionActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            DriverOptionsFragment fragment = DriverOptionsFragment.Companion.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) fragment).commit();
        }
    }

}
