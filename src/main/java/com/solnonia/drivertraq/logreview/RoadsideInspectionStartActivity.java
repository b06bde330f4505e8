/*
 * Puts the roadside inspection start fragment into the activity's content view, but only while no
 * fragment fills that container yet.
 */
package com.solnonia.drivertraq.logreview;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

/**
 * Hosts the roadside inspection start screen (RoadsideInspectionStartFragment).
 */
public class RoadsideInspectionStartActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is skipped on recreation, when the fragment manager has already restored the
        // fragment.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, RoadsideInspectionStartFragment.companion.newInstance()).commit();
        }
    }
}
