package com.solnonia.drivertraq.equipment.manage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the manage-equipment list: name and type of each vehicle or trailer, with a delete
 * button when the user's settings show it. A row click goes to the list fragment; the delete
 * button goes to the listener.
 */
public class EquipmentListAdapter extends BaseAdapter {

    /** Row actions handed back to the screen. */
    public interface Listener {
        void selectEquipment(IAsset equipment);

        void deleteEquipment(IAsset equipment);
    }

    private final LayoutInflater inflater;
    private final boolean showDelete;
    private final List<IAsset> equipments = new ArrayList<>();
    private Listener listener;

    /**
     * @param showDelete the user's equipment list setting (show delete equipment).
     */
    public EquipmentListAdapter(Context context, boolean showDelete, List<IAsset> equipments) {
        this.inflater = LayoutInflater.from(context);
        this.showDelete = showDelete;
        setEquipments(equipments);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEquipments(List<IAsset> equipments) {
        this.equipments.clear();
        this.equipments.addAll(equipments);
        notifyDataSetChanged();
    }

    public IAsset getEquipment(int position) {
        return equipments.get(position);
    }

    @Override
    public int getCount() {
        return equipments.size();
    }

    @Override
    public Object getItem(int position) {
        return getEquipment(position);
    }

    @Override
    public long getItemId(int position) {
        return getEquipment(position).getCreatedMillis();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.list_row_equipment, parent, false);
        final IAsset equipment = getEquipment(position);
        ((TextView) row.findViewById(R.id.equipmentNameTv)).setText(equipment.getDescription());
        ((TextView) row.findViewById(R.id.equipmentTypeTv)).setText(
                equipment.getAssetType() == null ? "" : equipment.getAssetType().name());
        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.deleteEquipmentBtn);
        deleteButton.setFocusable(false);
        deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.deleteEquipment(equipment);
            }
        });
        return row;
    }
}
