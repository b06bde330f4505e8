/*
 * Wraps a report failure under the ReportError code with its cause.
 */
package com.solnonia.vtlib.exception;

public class ReportException extends VtlibException {

    public ReportException(String message, Throwable cause) {
        super(ErrorCode.ReportError, message, cause);
    }
}
