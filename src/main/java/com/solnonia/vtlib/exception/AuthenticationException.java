/*
 * Signals a failed authentication under the AuthenticationError code and keeps the HTTP response
 * that came with it.
 */
package com.solnonia.vtlib.exception;

import okhttp3.Response;

public class AuthenticationException extends VtlibException {

    private final Response response;

    public AuthenticationException(Response response, String message) {
        super(ErrorCode.AuthenticationError, message);
        this.response  = response;
    }
}
