package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;

/**
 * The constructor takes propertyName first, which is the reverse of ForeignKeyViolationException.
 */
public class InvalidPropertyException extends VtlibException {

    private final String propertyName;

    public InvalidPropertyException(String propertyName, String message) {
        super(ErrorCode.InvalidProperty, message);
        this.propertyName = propertyName;
    }

    /**
     * A non-null element must contain PropertyName. A null element leaves the property null
     * and keeps the message.
     */
    public static VtlibException fromXml(Element errorElement, String message) {
        if (errorElement != null) {
            String propertyName = errorElement.getElementsByTagName("PropertyName").item(0).getTextContent();
            return new InvalidPropertyException(propertyName, message);
        }
        return new InvalidPropertyException(null, message);
    }
}
