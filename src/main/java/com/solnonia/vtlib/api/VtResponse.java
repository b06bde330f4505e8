/*
 * Pairs the raw OkHttp response with the body parsed from it, so callers get both the typed result
 * and the response it came from. Equality and hashing use both fields.
 */
package com.solnonia.vtlib.api;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.Response;

public final class VtResponse<T> {

    private final Response rawResponse;
    private final T body;

    public VtResponse(Response rawResponse, T body) {
        this.rawResponse = rawResponse;
        this.body = body;
    }

    public final Response getRawResponse() {
        return rawResponse;
    }

    /** The body under the name the list syncs use. */
    public final T getModels() {
        return getBody();
    }

    public final T getBody() {
        return body;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VtResponse) {
                VtResponse that = (VtResponse) other;
                // Intrinsics.areEqual treats two nulls as equal, so responses with null fields
                // still compare.
                return Intrinsics.areEqual(this.rawResponse, that.rawResponse) && Intrinsics.areEqual(this.body, that.body);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        Response response = this.rawResponse;
        // Computes 31 times the response hash plus the body hash, with null counting as 0. For
        // example, a null response and a body hashing to 5 give 5.
        int result = (response != null ? response.hashCode() : 0) * 31;
        Object value = this.body;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "VtResponseBody(rawResponse=" + rawResponse + ", body=" + body + ")";
    }
}
