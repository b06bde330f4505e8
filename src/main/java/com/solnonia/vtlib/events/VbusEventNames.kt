package com.solnonia.vtlib.events

/**
 * Other names under which the vehicle-bus data event is posted and read. They are the same class,
 * so a sticky VbusDataEvent is what every reader gets back.
 */
typealias VbusChangedEvent = VbusDataEvent

typealias VbusDataChangedEvent = VbusDataEvent
