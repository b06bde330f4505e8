/*
 * Hosts the mileage screen by adding a MileageFragment to the content area; the null check keeps a
 * restored fragment from being added a second time when the activity is recreated.
 */
package com.solnonia.hvat.mileage;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

@Deprecated
public class MileageActivity extends VtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.app.FragmentManager fm = getFragmentManager();

        if (fm.findFragmentById(android.R.id.content) == null) {
            MileageFragment fragment = MileageFragment.newInstance();
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
