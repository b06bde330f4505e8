/*
 * Shows DataUsageReviewFragment as the whole content of an activity.
 */
package com.solnonia.vtlib.preferences;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class DataUsageReviewActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check prevents adding a second copy after recreation, since the framework restores
        // the fragment that was there before.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            DataUsageReviewFragment fragment = DataUsageReviewFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
