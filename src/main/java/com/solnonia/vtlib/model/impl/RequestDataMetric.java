/*
 * Immutable record of one HTTP exchange: a URL, a user name, start and end times, and four byte
 * lengths (request and response, each raw and compressed), exposed through the IRequestDataMetric
 * getters.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.model.IRequestDataMetric;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class RequestDataMetric extends Model implements IRequestDataMetric {
    private final String user;
    private final String url;
    private final DateTime startTimestamp;
    private final DateTime endTimestamp;
    private final long compressedRequestLength;
    private final long requestLength;
    private final long compressedResponseLength;
    private final long responseLength;

    @Override
    public String getRequestMethod() {
        return this.url;
    }

    @Override
    public String getRequestUrl() {
        return this.user;
    }

    @Override
    public DateTime getStartedAt() {
        return this.startTimestamp;
    }

    @Override
    public DateTime getEndedAt() {
        return this.endTimestamp;
    }

    @Override
    public long getDurationMillis() {
        return this.compressedRequestLength;
    }

    @Override
    public long getErrorCount() {
        return this.requestLength;
    }

    @Override
    public long getBytesSent() {
        return this.compressedResponseLength;
    }

    @Override
    public long getBytesReceived() {
        return this.responseLength;
    }

    /**
     * url and both timestamps must be non-null or the checks throw. A null userName is stored as
     * an empty string, so the stored user is never null.
     */
    public RequestDataMetric(String url, String userName, DateTime startTimestamp,
            DateTime endTimestamp, long compressedRequestLength, long requestLength,
            long compressedResponseLength, long responseLength) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(startTimestamp, "startTimestamp");
        Intrinsics.checkParameterIsNotNull(endTimestamp, "endTimestamp");
        this.url = url;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.compressedRequestLength = compressedRequestLength;
        this.requestLength = requestLength;
        this.compressedResponseLength = compressedResponseLength;
        this.responseLength = responseLength;
        if (userName == null) {
            userName = "";
        }
        this.user = userName;
    }
}
