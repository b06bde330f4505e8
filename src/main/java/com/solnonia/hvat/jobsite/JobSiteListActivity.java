/*
 * Hosts the job site list fragment in the activity's content view.
 */
package com.solnonia.hvat.jobsite;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class JobSiteListActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the fragment only on first creation; after a configuration change the retained
        // fragment is already attached.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            JobSiteListFragment frag = JobSiteListFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
    }
}
