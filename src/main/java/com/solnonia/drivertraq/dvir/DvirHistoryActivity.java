/*
 * Shows DVIR history by placing a DvirHistoryFragment in the content area when none is there yet,
 * so recreation does not add a duplicate fragment.
 */
package com.solnonia.drivertraq.dvir;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class DvirHistoryActivity extends VtActivity {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            DvirHistoryFragment fragment = DvirHistoryFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
