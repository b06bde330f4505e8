/*
 * Carries a null ErrorCode; its protected constructor limits creation to subclasses and this
 * package.
 */
package com.solnonia.vtlib.exception;

public class UnclassifiedException extends VtlibException {

    protected UnclassifiedException() {
        super(null);
    }
}
