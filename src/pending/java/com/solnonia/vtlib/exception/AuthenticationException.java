package com.solnonia.vtlib.exception;

import okhttp3.ad;

/**
 * Keeps the response object passed in alongside the AuthenticationError code.
 */
public class AuthenticationException extends VtlibException {

    private final ad response;

    public AuthenticationException(ad response, String message) {
        super(ErrorCode.AuthenticationError, message);
        this.response  = response;
    }
}
