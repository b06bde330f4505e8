/*
 * Copies each new value of the observed event type into the fragment's editor right after the
 * change.
 */
package com.solnonia.drivertraq.viewlog

import com.solnonia.model.impl.EventType

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class EditEventTypeObserver(initialValue: EventType?, private val fragment: ViewLogFragment) : ObservableProperty<EventType?>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: EventType?, newValue: EventType?) {
        fragment.editor.editEventType = newValue
    }

}
