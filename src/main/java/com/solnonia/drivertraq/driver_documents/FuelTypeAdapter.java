/*
 * Array adapter that shows each FuelType's label in a TextView for both the closed spinner and its
 * drop-down rows. One layout field serves both views, so setDropDownViewResource also changes the
 * layout used by getView.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.vtlib.model.impl.FuelType;

public class FuelTypeAdapter extends ArrayAdapter<FuelType>{

    private int layoutResource;

    public FuelTypeAdapter(Context context, int resource, FuelType[] objects) {
        super(context, resource, objects);
        this.layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, this.layoutResource);
    }

    /**
     * Inflates only when no recycled view is supplied. The layout's root must be a TextView
     * because it is cast directly, and a null item leaves the previous text in place.
     */
    private View buildView(int position, View convertView, ViewGroup parent, int layoutResource) {

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        }

        FuelType fuelType = getItem(position);
        TextView fuelTypeView = ((TextView) convertView);

        if(fuelType != null){
            fuelTypeView.setText(fuelType.getLabel());
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, this.layoutResource);
    }

    @Override
    public void setDropDownViewResource(int resource) {
        // Replaces the layout for both views; the next inflation uses it, while views already
        // recycled keep their old layout.
        this.layoutResource = resource;
    }
}
