/*
 * Activity that shows a HosDriverOptionFragment as its content, creating one only when the content
 * area holds no fragment yet, so recreation keeps the existing fragment.
 */
package com.solnonia.hos_integration.dashboard;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class HosDriverOptionActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getFragmentManager().findFragmentById(android.R.id.content) == null) {
            // The factory also marks the fragment as retained.
            HosDriverOptionFragment f = HosDriverOptionFragment.getCertifiedDailyLogs();
            getFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        }
    }
}
