/*
 * Base entity shared by the model classes: a local row id, a server id, a version number, a sync
 * state and a last-changed time. IModel's accessors map onto these fields under other names:
 * getCreatedMillis is the local id, getUpdatedMillis the server id, getDeletedMillis the version
 * number and getSyncTime the change time. The Gson @Expose marks decide which fields travel to and
 * from JSON, and they only take effect when Gson is built to exclude fields that lack @Expose.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;

public class Model implements Serializable, IModel {
    /**
     * The only field written to JSON, under the key id.
     */
    @Expose
    @SerializedName("id")
    private long serverId;
    /**
     * Read from JSON but never written to it.
     */
    @Expose(serialize = false)
    private DateTime lastChangedDate;
    @Expose(serialize = false, deserialize = false)
    private RestState restState;
    @Expose(serialize = false, deserialize = false)
    private long versionNum;
    @Expose(serialize = false, deserialize = false)
    private long id;

    /**
     * Defaults: version 1, epoch-zero change time and RestState.NONE; both ids stay 0.
     */
    public Model() {
        lastChangedDate = new DateTime(0);
        restState = RestState.NONE;
        versionNum = 1;
    }

    public Model(long id) {
        lastChangedDate = new DateTime(0);
        restState = RestState.NONE;
        versionNum = 1;

        this.id = id;
    }

    @Override
    public long getCreatedMillis() {
        return this.id;
    }

    @Override
    public void setCreatedMillis(long id) {
        this.id = id;
    }

    @Override
    public DateTime getSyncTime() {
        return lastChangedDate;
    }

    @Override
    public void setSyncTime(DateTime lastChangedDate) {
        Intrinsics.checkParameterIsNotNull(lastChangedDate, "lastChangedDate");
        this.lastChangedDate = lastChangedDate;
    }

    @Override
    public long getUpdatedMillis() {
        return this.serverId;
    }

    @Override
    public void setUpdatedMillis(long serverId) {
        this.serverId = serverId;
    }

    /** The server id under the name that callers use (getUpdatedMillis). */
    public long getServerId() {
        return this.serverId;
    }

    /** Sets the local row id (setCreatedMillis) under the name that callers use. */
    public void setId(long id) {
        this.id = id;
    }

    /** The local row id (getCreatedMillis) under the name that callers use. */
    public long getId() {
        return this.id;
    }

    @Override
    public RestState getRestState() {
        return restState;
    }

    @Override
    public void setRestState(RestState restState) {
        Intrinsics.checkParameterIsNotNull(restState, "restState");
        this.restState = restState;
    }

    @Override
    public long getDeletedMillis() {
        return versionNum;
    }

    @Override
    public void setDeletedMillis(long versionNum) {
        this.versionNum = versionNum;
    }

    @Override
    public boolean equals(Object obj) {
        // The type check runs first, so null and non-Model objects are unequal. Subclass fields
        // are not compared, so two records that differ only in those fields are equal.
        if (!(obj instanceof Model)) return false;
        if (obj == this) return true;
        Boolean isEqual = new EqualsBuilder()
                .append(id, ((Model)obj).id)
                .append(versionNum, ((Model)obj).versionNum)
                .append(serverId, ((Model)obj).serverId)
                .append(restState, ((Model)obj).restState)
                .append(lastChangedDate, ((Model)obj).lastChangedDate)
                .build();
        if (isEqual == null) Intrinsics.throwNpe();
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses only the change time's millis, so objects that are equal under equals, whose
        // DateTimes compare equal, still share a hash code.
        return new HashCodeBuilder(17, 31)
                .append(id)
                .append(versionNum)
                .append(serverId)
                .append(restState)
                .append(lastChangedDate.getMillis())
                .toHashCode();
    }

    @Override
    public boolean isEqualTo(Object o) {
        Intrinsics.checkParameterIsNotNull(o, "o");
        return true;
    }
}
