/*
 * Converts model values to JSON request bodies and decodes HTTP responses into them.
 */
package com.solnonia.vtlib.api;

import okhttp3.RequestBody;
import okhttp3.Response;

public interface BodyConverter<T> {
    T parse(Response response);
    T parseAndClose(Response response);

    RequestBody serialize(T model);
}
