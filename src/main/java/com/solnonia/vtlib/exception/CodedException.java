/*
 * Pairs an arbitrary ErrorCode with a message; VtlibException.create uses it for codes it does not
 * map.
 */
package com.solnonia.vtlib.exception;

public class CodedException extends VtlibException {

    public CodedException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
