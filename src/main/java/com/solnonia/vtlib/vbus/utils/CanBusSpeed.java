/*
 * Maps two named CAN bus speeds to their rates in bits per second.
 */
package com.solnonia.vtlib.vbus.utils;

public enum CanBusSpeed {
    J1939_11(250000), J1939_15(500000);

    private int baudRate;

    CanBusSpeed(int baudRate) {
        this.baudRate = baudRate;
    }
}
