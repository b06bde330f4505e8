/*
 * Reports a missing object under the ObjectNotFound code, optionally naming the object's type as
 * read from an error XML element.
 */
package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ObjectNotFoundException extends VtlibException {

    private final String objectType;

    /**
     * Takes the text of the first ObjectType element anywhere below the given element. A null
     * element, or one without ObjectType, falls back to the one-argument form, so objectType is
     * then the empty string.
     */
    public static VtlibException fromXml(Element errorElement, String message) {
        if (errorElement != null) {
            NodeList roots = errorElement.getElementsByTagName("ObjectType");
            if (roots.getLength() > 0) {
                Node root = roots.item(0);
                String node = root.getTextContent();
                return new ObjectNotFoundException(node, message);
            }
        }
        return new ObjectNotFoundException(message);
    }

    public ObjectNotFoundException(String message) {
        super(ErrorCode.ObjectNotFound, message);
        this.objectType = "";
    }

    public ObjectNotFoundException(String objectType, String message) {
        super(ErrorCode.ObjectNotFound, message);
        this.objectType = objectType;
    }
}
