package com.solnonia.hvat.arrayadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A concrete BaseAdapter that is backed by an array of arbitrary objects.  By
 * default this class expects that the provided resource id references a single
 * TextView.
 *
 * However the TextView is referenced, it will be filled with the toString() of each
 * object in the array.  You can add lists or arrays of custom objects.  Override
 * the toString() method of your objects to determine what text will be displayed
 * for the item in the list.
 *
 * To use something other than TextViews for the array display, for instance, ImageViews,
 * or to have some of data besides toString() results fill the views,
 * override {@link #getView(int, View, ViewGroup)} to return the type of view you want.
 */
public class GenericArrayAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Contains the list of objects that represent the data of this
     * adapter. The content of this list is referred to as "the array" in
     * the documentation.
     */
    protected List<T> objects;

    /**
     * Lock used to modify the content of {@link #objects}. Any write operation
     * performed on the list should be synchronized on this lock. This lock is
     * also used by the filter (see {@link #getFilter()} to make a synchronized
     * copy of the original list of data.
     */
    protected final Object lock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter.
     */
    private int resource;

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter in a drop down widget.
     */
    private int dropDownResource;

    /**
     * If the inflated resource is not a TextView, {@link #fieldId} is used to find
     * a TextView inside the inflated views hierarchy. This field must contain the
     * identifier that matches the one defined in the resource file.
     */
    private int fieldId = 0;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever
     * {@link #objects} is modified.
     */
    private boolean notifyOnChange = true;

    private Context context;

    // A copy of the original objects array, initialized from and then used instead as soon as
    // the filter is used. 'objects' will then only contain the filtered values.
    protected ArrayList<T> originalValues;
    protected Filter filter;

    private LayoutInflater inflater;

    public GenericArrayAdapter(Context context, int resource, List<T> objects) {
        init(context, resource, 0, objects);
    }

    public GenericArrayAdapter(Context context, int resource, T[] objects) {
        init(context, resource, 0, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * While a filter has run, new items go into originalValues rather than the shown list, so they
     * appear only after the next filter pass republishes objects.
     */
    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (originalValues != null) {
                originalValues.addAll(collection);
            } else {
                objects.addAll(collection);
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Like addAll, this clears the unfiltered copy once a filter has run, and the filtered list
     * on screen stays as it is until the filter runs again.
     */
    public void clear() {
        synchronized (lock) {
            if (originalValues != null) {
                originalValues.clear();
            } else {
                objects.clear();
            }
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Resets the flag after every notification, so any later change through addAll or clear
        // notifies automatically again.
        notifyOnChange = true;
    }

    /**
     * The drop-down layout starts as the same resource as the main one. Both constructors pass 0
     * for the field id, so the inflated root itself must be the TextView.
     */
    private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dropDownResource = resource;
        this.resource = resource;
        this.objects = objects;
        this.fieldId = textViewResourceId;
    }

    /**
     * Returns the context associated with this array adapter. The context is used
     * to create views from the resource passed to the constructor.
     *
     * @return The Context associated with this adapter.
     */
    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return objects.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param item The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T item) {
        return objects.indexOf(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so the same item gets a different id after filtering or any
        // insertion before it.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, resource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
        View view;
        TextView text;

        // Only a null convertView is inflated. A recycled view is used as is and must come from
        // the same resource.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // A wrong view type is turned into an IllegalStateException. A field id that is not found
        // gives null here and is not caught.
        try {
            if (fieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(fieldId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // CharSequence items are set directly so styled text keeps its spans. Other items use
        // toString(), so a null item throws.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     *
     * @param resource the layout resource defining the drop down views
     */
    public void setDropDownViewResource(int resource) {
        this.dropDownResource = resource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    /**
     * <p>Returns a filter that constrains the content of the array adapter
     * with a prefix.</p>
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix. Each item whose text, and each of whose words, does not start
     * with the supplied prefix is removed from the list.</p>
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filter run snapshots objects into originalValues. From then on
            // originalValues is the source, and objects only holds the last published result.
            if (originalValues == null) {
                synchronized (lock) {
                    originalValues = new ArrayList<T>(objects);
                }
            }

            // A null or empty prefix republishes a full copy of the unfiltered list.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<T>(originalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Lowercasing uses a fixed locale so matching does not change with the device
                // language.
                String prefixString = prefix.toString().toLowerCase(Locale.US);

                ArrayList<T> values;
                synchronized (lock) {
                    // The copy is made under the lock so the loop below runs on the filter thread
                    // without holding it.
                    values = new ArrayList<T>(originalValues);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();

                // A value matches if its whole text or any space-separated word starts with the
                // prefix. For example, "ma" matches "Main Road" and "north main". Only single
                // spaces split words, and the break keeps each value to one entry.
                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText = value.toString().toLowerCase(Locale.US);

                    // First match the passed string to the entire value from the beginning.
                    // If no match, then try matching against the tokens that comprise the value, i.e.,
                    // split the value and break it into a series of smaller strings.
                    // Then see if any of those start with the passed in string filter text.
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        // Start at index 0 again since now we have separate strings to compare.
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            objects = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
