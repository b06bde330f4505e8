/*
 * Signals a denied access under the AccessDenied code, keeping message and cause.
 */
package com.solnonia.vtlib.exception;

public class AccessDeniedException extends VtlibException {

    public AccessDeniedException(String message, Throwable cause) {
        super(ErrorCode.AccessDenied, message, cause);
    }
}
