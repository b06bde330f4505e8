/*
 * Carries the AccountCreationError code together with a message and its cause.
 */
package com.solnonia.vtlib.exception;

public class AccountCreationErrorException extends VtlibException {

    public AccountCreationErrorException(String message, Throwable cause) {
        super(ErrorCode.AccountCreationError, message, cause);
    }
}
