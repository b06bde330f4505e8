/*
 * Reply to an ELD diagnostic ping: a DiagnosticResponseStatus and a detail text, read through the
 * two getters.
 */
package com.solnonia.model.impl;

public class FmcsaPingResponseModel {

    public enum DiagnosticResponseStatus {
        Success,
        InvalidRegistrationData,
        ELDDecertified,
        UnexpectedError,
    }

    private DiagnosticResponseStatus status;
    private String detail;
    private String broadcast;

    public DiagnosticResponseStatus getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }
}
