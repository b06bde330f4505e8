/*
 * Wraps a parsing failure under the ParsingException code with its cause.
 */
package com.solnonia.vtlib.exception;

public class ParsingException extends VtlibException {

    public ParsingException(String message, Throwable cause) {
        super(ErrorCode.ParsingException, message, cause);
    }
}
