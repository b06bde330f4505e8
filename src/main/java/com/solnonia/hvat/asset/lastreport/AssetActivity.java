/*
 * Hosts the asset last-report list in the activity's content area. The fragment is added only when
 * none is there yet, so a recreated activity keeps the fragment the framework restores instead of
 * stacking a second copy.
 */
package com.solnonia.hvat.asset.lastreport;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AssetActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {

            LastReportFragment fragment = LastReportFragment.newInstance();

            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();

        }

    }
}
