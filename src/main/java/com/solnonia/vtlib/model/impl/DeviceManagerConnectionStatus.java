/*
 * Holds a connection state that applies from beginTimestamp to endTimestamp, for a user id and an
 * optional asset id. The setters store values without checks, so every reference field may be
 * null, and the primitive user id defaults to 0.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public final class DeviceManagerConnectionStatus extends Model {

    private DateTime beginTimestamp;

    private DateTime endTimestamp;

    private ConnectionStatus connectionStatus;

    /**
     * Gson reads and writes this field under the JSON key userId.
     */
    @SerializedName("userId")
    private long userServerId;

    /**
     * Boxed, so it can be null, unlike the primitive user id.
     */
    private Long assetId;

    public final DateTime getBeginTimestamp() {
        return beginTimestamp;
    }

    public final void setBeginTimestamp(DateTime beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }

    public final DateTime getEndTimestamp() {
        return endTimestamp;
    }

    public final void setEndTimestamp(DateTime endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public final void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public final ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public final void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public final long getUserServerId() {
        return userServerId;
    }

    public final void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public final Long getAssetId() {
        return assetId;
    }
}
