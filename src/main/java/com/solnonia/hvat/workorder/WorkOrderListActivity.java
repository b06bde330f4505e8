/*
 * Hosts the work order list, adding a new list fragment to the content view only when no restored
 * fragment is already there.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class WorkOrderListActivity extends VtActivity {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            WorkOrderListFragment frag = WorkOrderListFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
    }
}
