/*
 * Static helpers that write a presenter and preferences straight into package-visible fields of
 * AddOrEditEquipmentDialog, so both are set without constructor or setter wiring.
 */
package com.solnonia.drivertraq.equipment.edit;

import com.solnonia.vtlib.preferences.AppPreferences;

public final class EquipmentPresenterBinder {

    public static void setPresenter( AddOrEditEquipmentDialog dialog, EquipmentContract.Presenter presenter ) {
        dialog.addOrEditEquipmentPresenter = presenter;
    }

    public static void setPreferences( AddOrEditEquipmentDialog dialog, AppPreferences preferences ) {
        dialog.devicePrefs = preferences;
    }
}
