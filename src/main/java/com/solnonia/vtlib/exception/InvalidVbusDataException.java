/*
 * Signals the InvalidVbusData code with a message only, no cause.
 */
package com.solnonia.vtlib.exception;

public class InvalidVbusDataException extends VtlibException {

    public InvalidVbusDataException(String message) {
        super(ErrorCode.InvalidVbusData, message);
    }
}
