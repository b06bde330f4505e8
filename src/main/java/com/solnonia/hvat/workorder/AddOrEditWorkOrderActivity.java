/*
 * Reads the job site and work order ids from the launching intent, each defaulting to 0, and hosts
 * a new add-or-edit form fragment built from them.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AddOrEditWorkOrderActivity extends VtActivity {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        //Get IDs from intent
        long jobSiteId = getIntent().getLongExtra("jobSiteId", 0L);
        long workOrderId = getIntent().getLongExtra("workOrderId", 0L);

        //If fragment isn't present create it
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            AddOrEditWorkOrderFragment frag = AddOrEditWorkOrderFragment.newInstance(jobSiteId, workOrderId);
            getFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
    }
}
