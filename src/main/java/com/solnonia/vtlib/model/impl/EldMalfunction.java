/*
 * Immutable malfunction record that ties a driver history UUID, an event type and a begin/end time
 * span to a user and a vehicle asset. Every constructor goes through Builder. Its setters collect
 * the values, and build() hands the builder to the private constructor, which copies each value
 * into the Model base fields and the final fields here. Builder(EldMalfunction) goes the other
 * way, so a record can be copied, changed and rebuilt.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

import org.joda.time.DateTime;

public final class EldMalfunction extends Model {
    private final DateTime beginTimestamp;
    private final String description;
    private final UUID driverHistoryUUID;
    private final EventType eventType;
    private final DateTime endTimestamp;
    /**
     * Gson writes and reads this under the JSON key userId.
     */
    @SerializedName("userId")
    private final long userServerId;
    /**
     * Gson writes and reads this under the JSON key assetId.
     */
    @SerializedName("assetId")
    private final long vehicleAssetId;

    public final DateTime getBeginTimestamp() {
        return this.beginTimestamp;
    }

    public final String getDescription() {
        return this.description;
    }

    public final UUID getDriverHistoryUUID() {
        return this.driverHistoryUUID;
    }

    public final EventType getEventType() {
        return this.eventType;
    }

    public final DateTime getEndTimestamp() {
        return this.endTimestamp;
    }

    public final long getUserServerId() {
        return this.userServerId;
    }

    public final long getVehicleAssetId() {
        return this.vehicleAssetId;
    }

    /**
     * Copies the builder's values: the version number goes to Model's versionNum through
     * setDeletedMillis, the server id to serverId through setUpdatedMillis, and lastChangedDate
     * through setSyncTime, which throws on null. endTimestamp and driverHistoryUUID may be null
     * here, because the builder defaults leave them unset.
     */
    private EldMalfunction(Builder builder) {
        setId(builder.getId());
        setDeletedMillis(builder.getVersionNum());
        setUpdatedMillis(builder.getServerId());
        setSyncTime(builder.getLastChangedDate());
        setRestState(builder.getRestState());
        this.beginTimestamp = builder.getBeginTimestamp();
        this.description = builder.getDescription();
        this.driverHistoryUUID = builder.getDriverHistoryUuid();
        this.eventType = builder.getEventType();
        this.endTimestamp = builder.getEndTimestamp();
        this.userServerId = builder.getUserServerId();
        this.vehicleAssetId = builder.getVehicleAssetId();
    }

    /**
     * Reached from build(); the marker argument is ignored and may be null.
     */
    public EldMalfunction(Builder builder, DefaultConstructorMarker marker) {
        this(builder);
    }

    /**
     * Yields the Builder defaults: id and server ids 0, version 1, epoch-zero begin time, empty
     * description, OffDuty event and RestState.NONE, with a null end time and a null driver
     * history UUID.
     */
    public EldMalfunction() {
        this(new Builder());
    }

    /**
     * Mutable collector of the values for one EldMalfunction; each setter returns this for
     * chaining. Setters for object values throw on null, so endTimestamp and driverHistoryUuid,
     * which start null, cannot be set back to null once given.
     */
    public static final class Builder {
        private DateTime beginTimestamp;
        private String description;
        private UUID driverHistoryUuid;
        private DateTime endTimestamp;
        private long id;
        private DateTime lastChangedDate;
        private RestState restState;
        private long serverId;
        private long userServerId;
        private long vehicleAssetId;
        private long versionNum;
        private EventType eventType;

        public final long getId() {
            return this.id;
        }

        public final Builder setId(long id) {
            this.id = id;
            return this;
        }

        public final long getVersionNum() {
            return this.versionNum;
        }

        public final Builder setVersionNum(long versionNum) {
            this.versionNum = versionNum;
            return this;
        }

        public final long getServerId() {
            return this.serverId;
        }

        public final Builder setServerId(long serverId) {
            this.serverId = serverId;
            return this;
        }

        public final DateTime getLastChangedDate() {
            return this.lastChangedDate;
        }

        public final Builder setLastChangedDate(DateTime dateTime) {
            Intrinsics.checkParameterIsNotNull(dateTime, "val");
            this.lastChangedDate = dateTime;
            return this;
        }

        public final RestState getRestState() {
            return this.restState;
        }

        public final Builder setRestState(RestState restState) {
            Intrinsics.checkParameterIsNotNull(restState, "val");
            this.restState = restState;
            return this;
        }

        public final DateTime getBeginTimestamp() {
            return this.beginTimestamp;
        }

        public final Builder setBeginTimestamp(DateTime dateTime) {
            Intrinsics.checkParameterIsNotNull(dateTime, "val");
            this.beginTimestamp = dateTime;
            return this;
        }

        public final String getDescription() {
            return this.description;
        }

        public final Builder setDescription(String str) {
            Intrinsics.checkParameterIsNotNull(str, "val");
            this.description = str;
            return this;
        }

        public final UUID getDriverHistoryUuid() {
            return this.driverHistoryUuid;
        }

        public final Builder setDriverHistoryUuid(UUID uuid) {
            Intrinsics.checkParameterIsNotNull(uuid, "val");
            this.driverHistoryUuid = uuid;
            return this;
        }

        public final EventType getEventType() {
            return this.eventType;
        }

        public final Builder setEventType(EventType eventType) {
            Intrinsics.checkParameterIsNotNull(eventType, "val");
            this.eventType = eventType;
            return this;
        }

        public final DateTime getEndTimestamp() {
            return this.endTimestamp;
        }

        public final Builder setEndTimestamp(DateTime dateTime) {
            Intrinsics.checkParameterIsNotNull(dateTime, "val");
            this.endTimestamp = dateTime;
            return this;
        }

        public final long getUserServerId() {
            return this.userServerId;
        }

        public final Builder setUserServerId(long userServerId) {
            this.userServerId = userServerId;
            return this;
        }

        public final long getVehicleAssetId() {
            return this.vehicleAssetId;
        }

        public final Builder setVehicleAssetId(long vehicleAssetId) {
            this.vehicleAssetId = vehicleAssetId;
            return this;
        }

        /**
         * These defaults match Model's no-arg constructor (version 1, epoch-zero change date,
         * RestState.NONE), so a built record starts in the same base state as a fresh Model.
         */
        public Builder() {
            this.versionNum = 1;
            this.lastChangedDate = new DateTime(0);
            this.restState = RestState.NONE;
            this.beginTimestamp = new DateTime(0);
            this.description = "";
            this.eventType = EventType.OffDuty;
        }

        /**
         * Starts from the defaults, then overwrites every field from the given record. It reads
         * the Model base values through the same accessor pairs that the EldMalfunction
         * constructor writes them with, so build() on an unchanged copy reproduces the same base
         * and record values.
         */
        public Builder(EldMalfunction eldMalfunction) {
            Intrinsics.checkParameterIsNotNull(eldMalfunction, "m");
            this.versionNum = 1;
            this.lastChangedDate = new DateTime(0);
            this.restState = RestState.NONE;
            this.beginTimestamp = new DateTime(0);
            this.description = "";
            this.eventType = EventType.OffDuty;
            this.id = eldMalfunction.getId();
            this.versionNum = eldMalfunction.getDeletedMillis();
            this.serverId = eldMalfunction.getServerId();
            this.lastChangedDate = eldMalfunction.getSyncTime();
            this.restState = eldMalfunction.getRestState();
            this.beginTimestamp = eldMalfunction.getBeginTimestamp();
            this.description = eldMalfunction.getDescription();
            this.driverHistoryUuid = eldMalfunction.getDriverHistoryUUID();
            this.eventType = eldMalfunction.getEventType();
            this.endTimestamp = eldMalfunction.getEndTimestamp();
            this.userServerId = eldMalfunction.getUserServerId();
            this.vehicleAssetId = eldMalfunction.getVehicleAssetId();
        }

        /**
         * Each call makes a new record from the current builder values, so one builder can produce
         * several records.
         */
        public final EldMalfunction build() {
            return new EldMalfunction(this, null);
        }
    }
}
