/*
 * Maps the request type names used in sync extras to enum constants: each constant keeps its name,
 * and the static Companion's fromValue returns the first constant whose name matches without
 * regard to case, so "FULL" gives FULL_SYNC.
 */
package com.solnonia.vtlib.sync2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum RequestType {
    INCREMENTAL_SYNC("change"),
    FULL_SYNC("full"),
    DELETE_FROM_GCM_MESSAGE("delete");

    public static final Companion Companion;
    private final String requestName;

    private RequestType(String requestName) {
        Intrinsics.checkNotNullParameter(requestName, "requestName");
        this.requestName = requestName;
    }

    public final String getRequestName() {
        return this.requestName;
    }

    public static final class Companion {
        public final RequestType fromValue(String value) {
            Intrinsics.checkNotNullParameter(value, "value");
            for (RequestType requestType : RequestType.values()) {
                if (requestType.getRequestName().equalsIgnoreCase(value))
                    return requestType;
            }
            // A string that matches no name throws instead of returning null.
            throw new IllegalArgumentException(value + " is not a valid value for ServerRequestType.");
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        // Created in the static initializer, so fromValue is reachable as RequestType.Companion.
        Companion = new Companion(null);
    }
}
