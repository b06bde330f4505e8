package com.solnonia.drivertraq.equipment.manage.contract;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;

/**
 * Presenter of the manage-equipment list: it loads, filters, adds, edits and deletes equipment.
 */
public interface EquipmentPresenter {
    void onStart();

    void onResume();

    void onPause();

    void onDestroy();

    void setUserSession(IUserSession userSession);

    void onAddClicked();

    void onEquipmentSelected(IAsset equipment);

    void onDeleteEquipment(IAsset equipment);

    /** Called once the driver has confirmed the deletion of this equipment. */
    void onEquipmentSaved(IAsset equipment);

    void onSearchQueryChanged(String query);

    void filterEquipments();
}
