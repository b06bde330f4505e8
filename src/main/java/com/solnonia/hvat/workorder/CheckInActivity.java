/*
 * Reads one work order id from the intent, defaulting to 0, and adds a check-in fragment for it
 * unless a restored fragment already fills the content view.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class CheckInActivity extends VtActivity {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        long workOrderId = getIntent().getLongExtra("workOrderId", 0L);
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            WorkOrderCheckInFragment frag = WorkOrderCheckInFragment.newInstance(workOrderId);
            getFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
    }
}
