/*
 * Describes one recorded request: its URL and method, bytes sent and received, duration, error
 * count, and start and end times.
 */
package com.solnonia.vtlib.model;

import com.solnonia.model.IModel;

import org.joda.time.DateTime;

public interface IRequestDataMetric extends IModel {
    String getRequestUrl();

    String getRequestMethod();

    long getBytesSent();

    long getBytesReceived();

    long getDurationMillis();

    long getErrorCount();

    DateTime getStartedAt();

    DateTime getEndedAt();
}
