package com.solnonia.model;

import com.solnonia.model.impl.RestState;

import org.joda.time.DateTime;

/**
 * Base of the models. Despite their names, getCreatedMillis holds the local row id,
 * getUpdatedMillis the server id and getDeletedMillis the version number, not times.
 */
public interface IModel {

    RestState getRestState();

    void setRestState(RestState state);

    DateTime getSyncTime();

    void setSyncTime(DateTime dateTime);

    long getCreatedMillis();

    void setCreatedMillis(long millis);

    long getUpdatedMillis();

    void setUpdatedMillis(long millis);

    long getDeletedMillis();

    void setDeletedMillis(long millis);

    /**
     * Separate from equals, so callers choose which comparison they get.
     */
    boolean isEqualTo(Object that);
}
