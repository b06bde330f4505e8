/*
 * Carries the OutdatedAppException code with a message and no cause.
 */
package com.solnonia.vtlib.exception;

public class OutdatedAppException extends VtlibException {

    public OutdatedAppException(String message) {
        super(ErrorCode.OutdatedAppException, message);
    }
}
