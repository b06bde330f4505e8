/*
 * Unchecked error for a failed WVA setup step, carrying a fatal flag that callers can read.
 */
package com.solnonia.vtlib.vbus.utils.wva;

public class WvaSetupException extends RuntimeException {

    private final boolean fatal;

    public WvaSetupException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
