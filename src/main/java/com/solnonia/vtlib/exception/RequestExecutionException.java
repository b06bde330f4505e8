/*
 * Wraps a failed HTTP request under RequestExecutionError, keeping the response.
 */
package com.solnonia.vtlib.exception;

import okhttp3.Response;

public class RequestExecutionException extends VtlibException {

    private final Response response;

    public RequestExecutionException(Response response, String message, Throwable cause) {
        super(ErrorCode.RequestExecutionError, buildMessage(response, message), cause);
        this.response = response;
    }

    /**
     * A null message counts as empty, and a response adds a space plus its toString. So a null
     * message with a response yields a message with a leading space.
     */
    private static String buildMessage(Response response, String message) {
        String fullMessage = message == null ? "" : message;
        if(response != null) fullMessage += " " + response.toString();
        return fullMessage;
    }
}
