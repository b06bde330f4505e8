/*
 * A string-to-string field map on a model; setField is the non-deprecated name and forwards to
 * putField.
 */
package com.solnonia.model;

import java.util.Map;

public interface IFields extends IModel {

    @Deprecated
    IFields putField(String key, String value);

    @Deprecated
    Map<String, String> getFields();

    /** Same as putField. */
    default IFields setField(String key, String value) {
        return putField(key, value);
    }
}
