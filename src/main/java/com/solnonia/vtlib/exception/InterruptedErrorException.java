/*
 * Carries the InterruptedError code together with a message and its cause.
 */
package com.solnonia.vtlib.exception;

public class InterruptedErrorException extends VtlibException {

    public InterruptedErrorException(String message, Throwable cause) {
        super(ErrorCode.InterruptedError, message, cause);
    }
}
