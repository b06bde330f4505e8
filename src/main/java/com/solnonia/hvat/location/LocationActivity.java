/*
 * Hosts the location screen by putting a LocationFragment in the activity's content area, adding a
 * new one only when the fragment manager holds none, so recreation keeps the existing fragment.
 */
package com.solnonia.hvat.location;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class LocationActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);

        if (fragment == null) {
            fragment = LocationFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
