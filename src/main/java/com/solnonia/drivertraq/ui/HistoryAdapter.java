/*
 * A thin subclass that passes its constructor arguments unchanged to EventTypeAdapter and adds one
 * lookup of an event type by list position.
 */
package com.solnonia.drivertraq.ui;

import android.content.Context;

import com.solnonia.drivertraq.certify.EventTypeAdapter;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.EventType;

import java.util.List;

/**
 * The dashboard's duty-status spinner adapter: EventTypeAdapter under the name the dashboard uses.
 */
public class HistoryAdapter extends EventTypeAdapter {

    public HistoryAdapter(Context context, int layoutResId, int textViewResId, List<EventType> events,
                          IDriverDaily driverDaily) {
        super(context, layoutResId, textViewResId, events, driverDaily);
    }

    /**
     * Returns whatever the parent's getEvent returns for the same position, so an out-of-range
     * position behaves exactly as it does in getEvent.
     */
    public EventType eventTypeAt(int position) {
        return getEvent(position);
    }
}
