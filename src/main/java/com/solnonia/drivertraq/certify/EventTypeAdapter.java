package com.solnonia.drivertraq.certify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.List;

/**
 * Spinner adapter for displaying event types.
 */
public class EventTypeAdapter extends ArrayAdapter<EventType> {

    /** Current user session */
    private final IUserSession userSession;

    /** List of event types available */
    private List<EventType> events;

    /**
     * Kept because getView inflates the item layout itself instead of going through the
     * superclass.
     */
    private int layoutResId;
    private int textViewResId;


    /** IDriverDaily to use */
    private IDriverDaily driverDaily;

    /**
     * Reads from the list given to the constructor; a position outside its bounds makes get throw.
     */
    @Override
    public EventType getItem(int position) {
        return getEvent(position);
    }

    /**
     * Creates the adapter.
     *
     * @param context Context for entries
     * @param layoutResId resource id of view for the spinner item
     * @param textViewResId resource id of text view item
     * @param events List of events that should be available
     * @param driverDaily IDriverDaily
     */
    public EventTypeAdapter(Context context, int layoutResId, int textViewResId, List<EventType> events,
            IDriverDaily driverDaily) {
        super(context, layoutResId, textViewResId, events);

        this.events = events;
        this.layoutResId = layoutResId;
        this.textViewResId = textViewResId;

        VtApplication app = VtApplication.Companion.get(context);
        userSession = VtApplication.Companion.getAppState(app).getForegroundSession();

        this.driverDaily = driverDaily;
    }

    /**
     * Finds out if an item is enabled or disabled on the screen
     * @param position index of item in list
     * @return true if the spinner item is enabled
     */
    @Override
    public boolean isEnabled(int position) {
        boolean enabled = true;

        // An entry can be disabled only while the current status is in violation; otherwise every event type
        // stays selectable.
        if (userSession.getDriverState().getDriverHos().isInViolation()) {
            IDriverHos driverHos = userSession.getDriverState().getDriverHos();

            // Disable the entry matching the current event type unless either kind of time is charged
            if (
                (userSession.getDriverState().getCurrentEvent().getEventType() ==
                    getEvent(position))
                && !(driverHos.isChargingDrivingTime() || driverHos.isChargingOnDutyTime())) {

                enabled = false;
            }
        }

        return enabled;
    }

    /**
     * Get event at a particular position in the list
     *
     * @param position Position of the item in the list of events
     * @return EventType at a particular position in the list
     */
    public EventType getEvent(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return this.events.get(position);
    }

    /**
     * Initializes each view that will appear in the dropdown list to a particular event type.
     * Label is initialized to text view specified in the constructor.
     *
     * @param index Index of item in list of events
     * @param view convert view
     * @param parent View Group needed for creating resource
     *
     * @return DropDown View
     */
    @Override
    public View getDropDownView(int index, View view, ViewGroup parent) {
        // The superclass inflates or reuses the row with the constructor's layout and text view
        // ids; its label is then replaced with the localized text.
        View dropDownView = super.getDropDownView(index, view, parent);

        TextView item = (TextView) dropDownView.findViewById(textViewResId);
        item.setText(
                DeviceSessionHelper.Companion.getLocalizedString(
                        getContext(),
                        getEvent(index).getLabelKey(),
                        getEvent(index).getLabel()
                )
        );

        // Greys the row to match isEnabled, so entries that cannot be picked also look disabled.
        item.setEnabled(isEnabled(index));

        return dropDownView;
    }

    /**
     * Initializes each view that will appear in the spinner item to a particular event type.  Label
     * is initialized to text view specified in the constructor.
     *
     * @param index Index of item in list of events
     * @param view convert view
     * @param parent View Group needed for creating resource
     *
     * @return View of an item selected from the spinner
     */
    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // Inflates only when no view is offered for reuse. Unlike the dropdown rows, this
        // selected-item view is never greyed out.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            view = inflater.inflate(layoutResId, parent, false);
        }

        TextView item = (TextView) view.findViewById(textViewResId);
        item.setText(
                DeviceSessionHelper.Companion.getLocalizedString(
                        getContext(),
                        getEvent(index).getLabelKey(),
                        getEvent(index).getLabel()
                )
        );

        return view;
    }
}
