/*
 * Puts the manage-equipment fragment into the activity's content view, on first creation only.
 */
package com.solnonia.drivertraq.equipment.manage;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

/**
 * Hosts the manage-equipment list (EquipmentFragment).
 */
public class EquipmentActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity already has its fragment restored, so adding again would stack a
        // second one.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, EquipmentFragment.Companion.getFragment()).commit();
        }
    }
}
