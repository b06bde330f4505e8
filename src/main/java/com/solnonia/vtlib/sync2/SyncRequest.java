/*
 * Holds one parsed sync request: request type, object type, payload and timestamp, with null
 * checks on everything but the payload. Equality treats ALL as a wildcard object type and ignores
 * the timestamp, and hashCode leaves out the object type, so requests that compare equal also hash
 * alike.
 */
package com.solnonia.vtlib.sync2;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class SyncRequest {
    private final RequestType requestType;
    private final SyncObjectType objectType;
    /**
     * Payload and timestamp have no getters in this class, and equals and hashCode ignore the
     * timestamp.
     */
    private final String payload;
    private final DateTime timestamp;

    public SyncRequest(RequestType requestType, SyncObjectType objectType, String payload, DateTime timestamp) {
        Intrinsics.checkNotNullParameter(requestType, "requestType");
        Intrinsics.checkNotNullParameter(objectType, "objectType");
        Intrinsics.checkNotNullParameter(timestamp, "timestamp");
        this.requestType = requestType;
        this.objectType = objectType;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    public final RequestType getRequestType() {
        return this.requestType;
    }

    public final SyncObjectType getObjectType() {
        return this.objectType;
    }

    @Override
    public boolean equals(Object object) {
        boolean x;
        if (this == object) x = true;
        else if (!(object instanceof SyncRequest)) x = false;
        else {
            SyncRequest sync = (SyncRequest) object;
            // ALL on either side matches any object type of the other request
            if (this.objectType == sync.objectType || this.objectType == SyncObjectType.ALL
                    || sync.objectType == SyncObjectType.ALL) {
                // Example: a FULL_SYNC request for ALL with payload "x" equals a FULL_SYNC request
                // for any single object type with payload "x"; two null payloads match each other,
                // and a null payload never matches a string.
                if (this.payload == null ? sync.payload != null : !Intrinsics.areEqual(this.payload, sync.payload))
                    x = false;
                else if (!Intrinsics.areEqual(this.requestType, sync.requestType))
                    x = false;
                else x = true;
            } else x = false;
        }

        return x;
    }

    @Override
    public int hashCode() {
        // Object type is left out because ALL matches any object type in equals.
        int result = this.payload == null ? 0 : this.payload.hashCode();
        return 31 * result + this.requestType.hashCode();
    }
}
