/*
 * Hosts the connectivity review screen as the activity's content fragment. It adds the fragment
 * only when the container is empty, so after recreation the restored fragment is kept instead of a
 * duplicate being stacked on top.
 */
package com.solnonia.vtlib.preferences;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public final class VbusConnectivityReviewActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            VbusConnectivityReviewFragment vbusFragment = VbusConnectivityReviewFragment.Companion.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) vbusFragment).commit();
        }
    }
}
