/*
 * Result of validating a submission: an overall ValidationStatus and a list of Error entries, each
 * with a status, message, position (line, start, end) and detail.
 */
package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

public class FmcsaResponseModel {

    public enum ValidationStatus {
        Valid,
        Error,
        Warning,
        Info
    }

    /**
     * One validation finding; errorType reuses ValidationStatus, so an entry can be Error, Warning
     * or Info.
     */
    public static class Error {
        private ValidationStatus errorType;
        private String message;
        private int line;
        private int start;
        private int end;
        private String detail;

        public ValidationStatus getErrorType() {
            return errorType;
        }

        public String getMessage() {
            return message;
        }
    }

    private int errorCount;
    private ValidationStatus status;
    /**
     * For an instance built with the constructor, getErrors returns this empty list rather than
     * null; getErrors hands back the list itself, so callers share it.
     */
    private List<Error> errors = new ArrayList<>();
    private String submissionId;
    private String broadcast;

    public FmcsaResponseModel() {
    }

    public List<Error> getErrors() {
        return errors;
    }

    public ValidationStatus getStatus() {
        return status;
    }
}
