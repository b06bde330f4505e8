/*
 * Holds one status reading for an asset: its position, cumulative engine hours and odometer at an
 * event time, tied to a user id and an asset id. Gson maps userServerId to the JSON key userId and
 * vehicleAssetId to assetId, and the other fields keep their own names. eventTime has no default
 * and must be set before it is read, while totalEngineHours starts as a zero Duration.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class AssetStatus extends Model {

    public final void setEventTime(DateTime eventTime) {
        // Null is rejected with an exception, so only a direct write to the public field can leave
        // it null.
        Intrinsics.checkParameterIsNotNull(eventTime, "<set-?>");
        this.eventTime = eventTime;
    }

    public final DateTime getEventTime() {
        DateTime eventTime = this.eventTime;
        // A fresh instance, or one whose public field was set to null directly, throws an
        // uninitialized-property exception here instead of returning null.
        if (eventTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("eventTime");
        }
        return eventTime;
    }

    @SerializedName("userId")
    private long userServerId;

    private double latitude;

    private double longitude;

    public DateTime eventTime;

    private Duration totalEngineHours;

    private double totalOdometerKm;

    @SerializedName("assetId")
    private long vehicleAssetId;

    public AssetStatus() {
        // Engine hours start at zero length (0 ms), and the setter rejects null, so the getter
        // never returns null.
        totalEngineHours = new Duration(0L);
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final void setTotalEngineHours(Duration totalEngineHours) {
        Intrinsics.checkParameterIsNotNull(totalEngineHours, "<set-?>");
        this.totalEngineHours = totalEngineHours;
    }

    public final Duration getTotalEngineHours() {
        return totalEngineHours;
    }

    public final void setTotalOdometerKm(double totalOdometerKm) {
        this.totalOdometerKm = totalOdometerKm;
    }

    public final double getTotalOdometerKm() {
        return totalOdometerKm;
    }

    public final void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public final long getUserServerId() {
        return userServerId;
    }

    public final void setVehicleAssetId(long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
    }

    public final long getVehicleAssetId() {
        return vehicleAssetId;
    }
}
