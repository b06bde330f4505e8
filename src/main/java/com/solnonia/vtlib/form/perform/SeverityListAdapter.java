/*
 * Lists three severity choices, each a row with an icon and the severity's text. Two parallel
 * lists hold the data, so position i pairs severities[i] with iconResIds[i], and indexOfSeverity
 * and getIconRes rely on that pairing. Example: MEDIUM gives index 1, and getIconRes(1) returns
 * the second icon.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for populating severity choices.
 */
public class SeverityListAdapter extends BaseAdapter {

    /**
     * Same order and length as severities below; getCount reads this list's size, so the two lists
     * must grow together.
     */
    private List<Integer> iconResIds = new ArrayList<Integer>() {
        {
            add(R.drawable.ic_alert_green500);
            add(R.drawable.ic_alert_amber500);
            add(R.drawable.ic_alert_red500);
        }
    };

    private List<DvirPointSeverity> severities = new ArrayList<DvirPointSeverity>() {
        {
            add(DvirPointSeverity.LOW);
            add(DvirPointSeverity.MEDIUM);
            add(DvirPointSeverity.HIGH);
        }
    };

    private Context context = null;
    private boolean editable = false;

    public SeverityListAdapter(Context context) {
        super();
        this.context = context;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean isEditable) {
        editable = isEditable;
    }

    public int getIconRes(int position) {
        return iconResIds.get(position);
    }

    public int indexOfSeverity(DvirPointSeverity severity) {
        // Returns -1 for a severity not in the list, and getIconRes(-1) would throw.
        return severities.indexOf(severity);
    }

    @Override public int getCount() {
        return iconResIds.size();
    }

    public DvirPointSeverity getSeverity(int position) {
        return severities.get(position);
    }

    @Override public Object getItem(int position) {
        return getSeverity(position);
    }

    @Override public long getItemId(int position) {
        // Positions are fixed, so the position serves as the id.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; only a missing row is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.insp_severity_list_item, null);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        TextView textView = (TextView) convertView.findViewById(R.id.textView);

        DvirPointSeverity severity = getSeverity(position);
        textView.setText(severity.toString());

        imageView.setImageResource(iconResIds.get(position));

        return convertView;
    }

}
