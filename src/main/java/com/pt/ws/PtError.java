/*
 * Serializable result record for web-service calls: a status code, an error code string from the
 * EC_ constants and a free-text cause. The no-argument constructor describes success (200,
 * EC_NONE, empty cause), and toString renders, for example, "SC=404,EC_FAIL,Cause=x".
 */
package com.pt.ws;

import java.io.Serializable;

public class PtError implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String EC_OK = "EC_NONE";
    public static final String EC_FAIL="EC_FAIL";
    public static final String EC_DUPLICATE="EC_DUPLICATE_ENTITY";
    public static final String EC_INVALID_STATE="EC_INAVLID_STATE";
    public static final String EC_CONSTRAINT_NOT_MET="EC_CONSTRAINT_NOT_MET";
    public static final String EC_NOT_AUTHORIZED="EC_NOT_AUTHORIZED";
    public static final String EC_INVALID_PARAM="EC_INVALID_PARAM";
    public static final String EC_NOT_FOUND="EC_NOT_FOUND";

    /**
     * Public mutable fields, so FirmwareMgt can fill a caller's instance in place.
     */
    public Integer statusCode;
    public String error;
    public String cause;

    public PtError() {
        statusCode = 200;
        error = EC_OK;
        cause = "";
    }

    public PtError(Integer sc, String e, String c) {
        statusCode = sc;
        error = e;
        cause = c;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("SC=").append(statusCode).append(",")
                .append(error);

        // A null cause omits the Cause part, giving for example "SC=500,EC_FAIL".
        if (cause != null) builder.append(",Cause=").append(cause);

        return builder.toString();
    }
}
