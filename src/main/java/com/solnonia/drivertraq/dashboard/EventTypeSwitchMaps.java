/*
 * Declares an empty final class with no members or behavior.
 */
package com.solnonia.drivertraq.dashboard;

public final class EventTypeSwitchMaps {

}
