/*
 * Enumerates two pairing modes, push button and PIN, with no behavior of their own.
 */
package com.solnonia.vtlib.vbus.utils.wifidirect;

public enum PairingMode {

    PUSH_BUTTON_MODE,

    PIN_MODE

}
