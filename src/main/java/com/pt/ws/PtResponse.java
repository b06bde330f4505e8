package com.pt.ws;

/**
 * HTTP status and body of a web-service call.
 */
public class PtResponse {

    public final int mStatusCode;
    public final String mJson;

    public PtResponse(int statusCode, String json) {
        mStatusCode = statusCode;
        mJson = json;
    }
}
