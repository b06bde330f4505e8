/*
 * Record of one sync request: the user, the kind of synced object, the HTTP method and when it
 * happened. The no-arg constructor leaves method, objectType and timestamp null, and their getters
 * throw UninitializedPropertyAccessException until a setter or the full constructor fills them.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.api.HttpMethod;
import com.solnonia.vtlib.sync2.SyncObjectType;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class RequestMetric extends Model {
    private long userServerId;
    private SyncObjectType objectType;
    /**
     * Public, so it can be assigned directly, including to null, without the setter's check;
     * getMethod still throws while it is null.
     */
    public HttpMethod method;
    private DateTime timestamp;

    public final HttpMethod getMethod() {
        HttpMethod httpMethod = this.method;
        if (httpMethod == null) {
            Intrinsics.throwUninitializedPropertyAccessException("method");
        }
        return httpMethod;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be chained.
     */
    public final void setMethod(HttpMethod httpMethod) {
        Intrinsics.checkParameterIsNotNull(httpMethod, "<set-?>");
        this.method = httpMethod;
    }

    public final SyncObjectType getObjectType() {
        SyncObjectType syncObjectType = this.objectType;
        if (syncObjectType == null) {
            Intrinsics.throwUninitializedPropertyAccessException("objectType");
        }
        return syncObjectType;
    }

    public final RequestMetric setObjectType(SyncObjectType syncObjectType) {
        Intrinsics.checkParameterIsNotNull(syncObjectType, "objectType");
        this.objectType = syncObjectType;
        return this;
    }

    public final DateTime getTimestamp() {
        DateTime dateTime = this.timestamp;
        if (dateTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timestamp");
        }
        return dateTime;
    }

    public final RequestMetric setTimestamp(DateTime dateTime) {
        Intrinsics.checkParameterIsNotNull(dateTime, "timestamp");
        this.timestamp = dateTime;
        return this;
    }

    public final long getUserServerId() {
        return this.userServerId;
    }

    public final RequestMetric setUserServerId(long userServerId) {
        this.userServerId = userServerId;
        return this;
    }

    /**
     * Leaves userServerId at 0 and the three object fields unset.
     */
    public RequestMetric() {
    }

    /**
     * All three object arguments must be non-null, so the getters of an instance built here do not
     * throw, unless method is later set to null directly.
     */
    public RequestMetric(long userServerId, SyncObjectType objectType, DateTime timestamp,
            HttpMethod method) {
        Intrinsics.checkParameterIsNotNull(objectType, "objectType");
        Intrinsics.checkParameterIsNotNull(timestamp, "timestamp");
        Intrinsics.checkParameterIsNotNull(method, "method");
        this.userServerId = userServerId;
        this.objectType = objectType;
        this.timestamp = timestamp;
        this.method = method;
    }
}
