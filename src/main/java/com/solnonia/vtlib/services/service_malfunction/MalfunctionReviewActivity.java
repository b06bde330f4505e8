/*
 * Shows the malfunction review screen by adding a new MalfunctionReviewFragment to the content
 * view, but only when no fragment is attached there yet, so a recreated activity keeps its
 * restored fragment.
 */
package com.solnonia.vtlib.services.service_malfunction;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public final class MalfunctionReviewActivity extends VtActivity {

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            MalfunctionReviewFragment fragment = MalfunctionReviewFragment.Companion.newInstance();
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
