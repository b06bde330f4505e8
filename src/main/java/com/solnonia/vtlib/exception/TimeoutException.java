/*
 * Wraps a timeout under the Timeout code with a message and cause.
 */
package com.solnonia.vtlib.exception;

public class TimeoutException extends VtlibException {

    public TimeoutException(String message, Throwable cause) {
        super(ErrorCode.Timeout, message, cause);
    }
}
