package com.solnonia.vtlib.events;

import com.solnonia.model.impl.EventType;

/**
 * Convenience wrapper class for passing {@link com.solnonia.model.impl.EventType} objects around.
 */
public class EventTypeWrapper {
    /**
     * Set once at construction and never reassigned.
     */
    private final EventType eventType;

    public EventTypeWrapper(EventType event) {
        this.eventType = event;
    }
}
