/*
 * Turns a list of WifiP2pDevice entries into list rows showing each device's name, address and
 * status text. Rows are reused through a view holder kept in each row's tag, and the showStatus
 * flag given at construction shows or hides the status line on every row.
 */
package com.solnonia.vtlib.vbus.utils.wifidirect;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.vtlib.R;

import java.util.List;

public class WifiDirectDeviceAdapter extends ArrayAdapter<WifiP2pDevice> {

    private boolean showStatus;

    public WifiDirectDeviceAdapter(Context context, List<WifiP2pDevice> devices, boolean showStatus) {
        super(context, R.layout.list_row_wifi_direct, devices);
        this.showStatus = showStatus;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A recycled row already carries its DeviceViewHolder in the tag, so inflation and
        // findViewById run only for new rows; passing false to inflate leaves attaching the row to
        // the list.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_row_wifi_direct, parent, false);
            rowView.setTag(new DeviceViewHolder(rowView));
        }

        // Every field, including status visibility, is set on each call, so a recycled row never
        // shows values from its previous position.
        DeviceViewHolder holder = (DeviceViewHolder) rowView.getTag();
        WifiP2pDevice d = getItem(position);
        holder.nameView.setText(d.deviceName);
        holder.addressView.setText(d.deviceAddress);
        // The status text comes from WifiDirectController.statusToString, and it is set even when
        // the view is hidden.
        holder.statusView.setText(WifiDirectController.statusToString(d));
        holder.statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        return rowView;
    }


    /**
     * A non-static inner class that caches the three TextViews, looked up once per inflated row.
     */
    class DeviceViewHolder {

        TextView nameView;
        TextView addressView;
        TextView statusView;

        public DeviceViewHolder(View row) {
            nameView = (TextView) row.findViewById(R.id.wifi_direct_device_name);
            addressView = (TextView) row.findViewById(R.id.wifi_direct_mac_address);
            statusView = (TextView) row.findViewById(R.id.wifi_direct_device_status);
        }

    }

}
