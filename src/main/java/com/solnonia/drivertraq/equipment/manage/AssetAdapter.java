package com.solnonia.drivertraq.equipment.manage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.solnonia.model.IAsset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Vehicles or trailers for a spinner or an autocomplete field. The adapter shows the list it was
 * given (callers fill that same list in place); typing in an autocomplete field narrows the shown
 * rows to the names that contain the typed text.
 */
public class AssetAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final int resource;
    private int dropDownResource;
    private List<IAsset> items;
    private List<IAsset> shown;
    private CharSequence constraint;
    private final AssetFilter filter = new AssetFilter();

    public AssetAdapter(Context context, int resource, List<IAsset> items) {
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.dropDownResource = resource;
        this.items = items;
        this.shown = items;
    }

    public void setDropDownResource(int dropDownResource) {
        this.dropDownResource = dropDownResource;
    }

    public void setDropDownViewResource(int dropDownResource) {
        setDropDownResource(dropDownResource);
    }

    /** Shows the given list in place of the current one. */
    public void setItems(List<IAsset> items) {
        this.items = items;
        this.shown = items;
        this.constraint = null;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        shown = items;
        notifyDataSetChanged();
    }

    /** Applies the last typed text again, after the backing list has changed. */
    public void refreshFilter() {
        filter.filter(constraint);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public IAsset getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A spinner asks for row 0's id even while the list is still empty, as stock adapters allow.
        return position < shown.size() ? getItem(position).getCreatedMillis() : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, dropDownResource);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
        text.setText(getItem(position).getDescription());
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class AssetFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence typed) {
            List<IAsset> matches = new ArrayList<>();
            String needle = typed == null ? "" : typed.toString().toLowerCase(Locale.getDefault());
            for (IAsset asset : new ArrayList<>(items)) {
                String name = asset.getDescription();
                if (needle.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(needle))) {
                    matches.add(asset);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence typed, FilterResults results) {
            constraint = typed;
            shown = typed == null || typed.length() == 0 ? items : (List<IAsset>) results.values;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((IAsset) resultValue).getDescription();
        }
    }
}
