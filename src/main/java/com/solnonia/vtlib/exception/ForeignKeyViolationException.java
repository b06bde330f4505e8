package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;

/**
 * Foreign-key error that also records the name of the property involved.
 */
public class ForeignKeyViolationException extends VtlibException {

    private final String propertyName;

    public ForeignKeyViolationException(String message, String propertyName) {
        super(ErrorCode.ForeignKeyViolation, message);
        this.propertyName = propertyName;
    }

    /**
     * A non-null element must have a PropertyName child, because item(0) is read without a check.
     * A null element keeps the message and gives the property as null.
     */
    public static VtlibException fromXml(Element errorElement, String message) {
        if (errorElement != null) {
            String propertyName = errorElement.getElementsByTagName("PropertyName").item(0).getTextContent();
            return new ForeignKeyViolationException(message, propertyName);
        }
        return new ForeignKeyViolationException(message, null);
    }
}
