/*
 * Wraps an input/output failure under the IoError code, keeping its cause.
 */
package com.solnonia.vtlib.exception;

public class IoErrorException extends VtlibException {

    public IoErrorException(String message, Throwable cause) {
        super(ErrorCode.IoError, message, cause);
    }
}
