package com.solnonia.drivertraq.equipment.manage.contract;

import com.solnonia.model.IAsset;

import java.util.List;

/**
 * The manage-equipment list screen, as its presenter drives it.
 */
public interface EquipmentView {
    void showEquipments(List<IAsset> equipments);

    void showCreateDialog();

    void showDeleteConfirmation(IAsset equipment);

    void showEditDialog(IAsset equipment);

    void showLoading();
}
