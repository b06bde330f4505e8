/*
 * Signals a session timeout with the SessionTimeout code and neither message nor cause.
 */
package com.solnonia.vtlib.exception;

public class SessionTimeoutException extends VtlibException {

    public SessionTimeoutException() {
        super(ErrorCode.SessionTimeout);
    }
}
