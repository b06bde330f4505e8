/*
 * Signals the InvalidOperation code with a message only, no cause.
 */
package com.solnonia.vtlib.exception;

public class InvalidOperationException extends VtlibException {

    public InvalidOperationException(String message) {
        super(ErrorCode.InvalidOperation, message);
    }
}
