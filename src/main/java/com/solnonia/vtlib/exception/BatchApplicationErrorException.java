/*
 * Carries the BatchApplicationError code together with a message and an underlying cause.
 */
package com.solnonia.vtlib.exception;

public class BatchApplicationErrorException extends VtlibException {

    public BatchApplicationErrorException(String message, Throwable cause) {
        super(ErrorCode.BatchApplicationError, message, cause);
    }
}
