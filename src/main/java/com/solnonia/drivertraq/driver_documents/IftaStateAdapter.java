/*
 * Array adapter that shows each IftaState in a TextView for both the closed spinner and its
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

import com.solnonia.model.impl.IftaState;

public class IftaStateAdapter extends ArrayAdapter<IftaState> {

    private int layoutResource;

    public IftaStateAdapter(Context context, int resource, IftaState[] stateArr) {
        super(context, resource, stateArr);
        this.layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, this.layoutResource);
    }

    /**
     * Inflates only when no recycled view is supplied, and the layout's root must be a TextView
     * because it is cast directly.
     */
    private View buildView(int position, View convertView, ViewGroup parent, int layoutResource) {

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        }

        IftaState state = getItem(position);
        TextView stateView = ((TextView) convertView);

        if(state != null){
            // Joins the display name with the enum constant name, so a state named Name with
            // constant AB shows as "Name (AB)". A null item leaves the previous text in place.
            stateView.setText(state.getStateName() + " (" + state.name() + ")");
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, this.layoutResource);
    }

    @Override
    public void setDropDownViewResource(int resource) {
        this.layoutResource = resource;
    }
}
