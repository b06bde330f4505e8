/*
 * Reports a clash with an existing object under UniqueConstraintViolation. It holds the property
 * names involved and the id of the object already stored, and fromXml builds it from an error XML
 * element.
 */
package com.solnonia.vtlib.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UniqueConstraintViolationException extends VtlibException {

    private final List<String> propertyNames;
    private final int existingObjectId;

    public UniqueConstraintViolationException(String message, List<String> propertyNames, int existingObjectId) {
        super(ErrorCode.UniqueConstraintViolation, message);
        // Stores an unmodifiable view, so callers cannot change the names through this object.
        this.propertyNames = Collections.unmodifiableList(propertyNames);
        this.existingObjectId = existingObjectId;
    }

    public static UniqueConstraintViolationException fromXml(Element errorElement, String message) {
        if (errorElement != null) {
            List<String> propertyNames = new ArrayList<>();
            // A non-null element must hold an ExistingObjectId whose text parses as an int. Every
            // PropertyName below it is collected in document order, so id 42 with names Name and
            // Code gives [Name, Code] and 42.
            int existingObjectId = Integer.parseInt(errorElement.getElementsByTagName("ExistingObjectId").item(0).getTextContent());
            NodeList pns = errorElement.getElementsByTagName("PropertyName");
            for (int i = 0; i < pns.getLength(); i++) {
                propertyNames.add(pns.item(i).getTextContent());
            }
            return new UniqueConstraintViolationException(message, propertyNames, existingObjectId);
        } else {
            // Without an element, the list is empty and the id is 0.
            return new UniqueConstraintViolationException(message, new ArrayList<String>(), 0);
        }
    }

    public int getExistingObjectId() {
        return existingObjectId;
    }
}
