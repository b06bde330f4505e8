/*
 * Hosts the job site add or edit screen, handing the job site id from the launching intent to a
 * single fragment.
 */
package com.solnonia.hvat.jobsite;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AddOrEditJobSiteActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, and the fragment treats any id with no stored record as a new
        // job site.
        long jobSiteId = getIntent().getLongExtra("jobSiteId", 0L);

        // Adds the fragment only on first creation, since after recreation the restored fragment
        // already fills the content view.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            AddOrEditJobSiteFragment frag = AddOrEditJobSiteFragment.newInstance(jobSiteId);
            getFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
    }
}
