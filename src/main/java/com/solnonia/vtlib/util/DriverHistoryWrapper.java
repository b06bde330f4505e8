/*
 * Presents another IDriverHistory through a separate object by forwarding each interface call,
 * unchanged, to the instance given at construction. The wrapper holds no data of its own. Every
 * setter writes straight into the wrapped record and every getter reads from it, so a change made
 * through the wrapper is seen by any other holder of that record, and the reverse. Equality and
 * ordering are also decided by the wrapped record; compareTo first narrows its argument to
 * IDriverHistory and then delegates.
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Every method is public and non-final, so a subclass can override only the members whose
 * behaviour should differ and inherit plain forwarding for the rest.
 */
public class DriverHistoryWrapper implements IDriverHistory {
    
    /**
     * The single source of every value. It is set only in the constructor, and no method replaces
     * it afterwards.
     */
    private IDriverHistory history;

    /**
     * No null check is made here, so a null history shows up only as a NullPointerException on the
     * first forwarded call.
     */
    public DriverHistoryWrapper(IDriverHistory history) {
        this.history = history;
    }

    @Override
    public long getCreatedMillis() {
        // Creation and update times come back as raw millisecond longs here, while getUpdatedAt
        // and getTimestamp return DateTime values. The wrapper converts between none of them; each
        // returns exactly what the wrapped record holds.
        return history.getCreatedMillis();
    }

    @Override
    public void setCreatedMillis(long createdMillis) {
        history.setCreatedMillis(createdMillis);
    }

    @Override
    public DateTime getSyncTime() {
        // Sync state is spread over several members (getSyncTime, setSyncedAt, isSynced,
        // setSynced). Each call reaches only its namesake on the wrapped record, so updating one
        // does not touch the others here.
        return history.getSyncTime();
    }

    @Override
    public void setSyncTime(DateTime syncTime) {
        history.setSyncTime(syncTime);
    }

    @Override
    public long getUpdatedMillis() {
        return history.getUpdatedMillis();
    }

    @Override
    public void setUpdatedMillis(long updatedMillis) {
        history.setUpdatedMillis(updatedMillis);
    }

    @Override
    public RestState getRestState() {
        return history.getRestState();
    }

    @Override
    public void setRestState(RestState restState) {
        history.setRestState(restState);
    }

    @Override
    public boolean isEqualTo(Object o) {
        // Equality is decided by the wrapped record, so isEqualTo(o) answers as if asked of the
        // wrapped record. The wrapper itself takes no part in the comparison.
        return history.isEqualTo(o);
    }

    @Override
    public DateTime getEventTime() {
        return history.getEventTime();
    }

    @Override
    public DateTime getAutoEventEndTimestamp() {
        return history.getAutoEventEndTimestamp();
    }

    /**
     * Getter and setter names do not always pair: this sets through setEventDateTime, while reads
     * go through getAutoEventEndTimestamp. Each call forwards to the member of the same name.
     */
    @Override
    public void setEventDateTime(DateTime eventDateTime) {
        history.setEventDateTime(eventDateTime);
    }

    @Override
    public int getEventCode() {
        return history.getEventCode();
    }

    @Override
    public void setEventCode(int eventCode) {
        history.setEventCode(eventCode);
    }

    @Override
    public LocalDate getLocalDate() {
        return history.getLocalDate();
    }

    @Override
    public void setLocalDate(LocalDate localDate) {
        history.setLocalDate(localDate);
    }

    @Override
    public List<Long> getAssetIds() {
        // The list is passed back exactly as the wrapped record returns it. The wrapper adds no
        // copy of its own.
        return history.getAssetIds();
    }

    @Override
    public void setAssetIds(List<Long> assetIds) {
        // The reference is handed on as given. Whether the record keeps that list or copies it
        // depends on the wrapped implementation.
        history.setAssetIds(assetIds);
    }

    @Override
    public List<String> getNotes() {
        return history.getNotes();
    }

    @Override
    public void setNotes(List<String> notes) {
        history.setNotes(notes);
    }

    @Override
    public int getSegment() {
        return history.getSegment();
    }

    @Override
    public void setSegment(int segment) {
        history.setSegment(segment);
    }

    @Override
    public boolean isSynced() {
        return history.isSynced();
    }

    @Override
    public void setEdited(boolean edited) {
        history.setEdited(edited);
    }

    @Override
    public double getSpeed() {
        return history.getSpeed();
    }

    @Override
    public void setLatitude(double latitude) {
        history.setLatitude(latitude);
    }

    @Override
    public Long getParentId() {
        return history.getParentId();
    }

    /**
     * Boxed Long ids, here and in setVehicleId, pass through unchanged, so a null reaches the
     * wrapped record. setParentId below takes a primitive long and cannot carry null.
     */
    @Override
    public void setOwnerId(Long ownerId) {
        history.setOwnerId(ownerId);
    }

    @Override
    public Duration getDuration() {
        return history.getDuration();
    }

    /**
     * The Duration is forwarded as is. The wrapper does not derive it from, or check it against,
     * the start and end times.
     */
    @Override
    public void setDuration(Duration duration) {
        history.setDuration(duration);
    }

    @Override
    public DateTime getUpdatedAt() {
        return history.getUpdatedAt();
    }

    @Override
    public void setEndDateTime(DateTime endDateTime) {
        // The end time is only forwarded. The wrapper does not recompute the duration or any other
        // field from it.
        history.setEndDateTime(endDateTime);
    }

    @Override
    public EventType getEventType() {
        return history.getEventType();
    }

    @Override
    public void setEventType(EventType eventType) {
        history.setEventType(eventType);
    }

    @Override
    public IftaState getIftaState() {
        return history.getIftaState();
    }

    @Override
    public void setIftaState(IftaState iftaState) {
        history.setIftaState(iftaState);
    }

    @Override
    public GpsSource getGpsSource() {
        return history.getGpsSource();
    }

    @Override
    public void setGpsSource(GpsSource gpsSource) {
        history.setGpsSource(gpsSource);
    }

    @Override
    public String getCarrier() {
        return history.getCarrier();
    }

    @Override
    public void setLocationName(String locationName) {
        history.setLocationName(locationName);
    }

    @Override
    public double getLatitude() {
        return history.getLatitude();
    }

    @Override
    public void setLongitude(double longitude) {
        history.setLongitude(longitude);
    }

    @Override
    public double getLongitude() {
        return history.getLongitude();
    }

    @Override
    public void setAccuracy(double accuracy) {
        history.setAccuracy(accuracy);
    }

    @Override
    public boolean isDeleted() {
        return history.isDeleted();
    }

    /**
     * setDeleted and setDeletedMillis are separate forwarded calls, and the wrapper does not set
     * one from the other.
     */
    @Override
    public void setDeleted(boolean deleted) {
        history.setDeleted(deleted);
    }

    @Override
    public String getDriverName() {
        return history.getDriverName();
    }

    @Override
    public void setVehicleName(String vehicleName) {
        history.setVehicleName(vehicleName);
    }

    @Override
    public double getAccuracy() {
        return history.getAccuracy();
    }

    @Override
    public void setSpeed(double speed) {
        history.setSpeed(speed);
    }

    @Override
    public OdometerSource getOdometerSource() {
        return history.getOdometerSource();
    }

    @Override
    public void setOdometerSource(OdometerSource odometerSource) {
        history.setOdometerSource(odometerSource);
    }

    @Override
    public RecordOrigin getRecordOrigin() {
        return history.getRecordOrigin();
    }

    @Override
    public void setRecordOrigin(RecordOrigin origin) {
        history.setRecordOrigin(origin);
    }

    @Override
    public RecordStatus getRecordStatus() {
        return history.getRecordStatus();
    }

    @Override
    public void setRecordStatus(RecordStatus status) {
        history.setRecordStatus(status);
    }

    @Override
    public RegulationMode getRegulationMode() {
        return history.getRegulationMode();
    }

    @Override
    public void setRegulationMode(RegulationMode mode) {
        history.setRegulationMode(mode);
    }

    @Override
    public UUID getParentUuid() {
        return history.getParentUuid();
    }

    @Override
    public void setUuid(UUID uuid) {
        history.setUuid(uuid);
    }

    @Override
    public String getLocationText() {
        return history.getLocationText();
    }

    @Override
    public void setAnnotationText(String annotationText) {
        history.setAnnotationText(annotationText);
    }

    @Override
    public String getRecordNote() {
        return history.getRecordNote();
    }

    @Override
    public void setLocationCode(String locationCode) {
        history.setLocationCode(locationCode);
    }

    @Override
    public long getSequenceId() {
        return history.getSequenceId();
    }

    @Override
    public void setRecordSequence(long recordSequence) {
        history.setRecordSequence(recordSequence);
    }

    @Override
    public String getLocationCode() {
        return history.getLocationCode();
    }

    @Override
    public void setRecordNote(String recordNote) {
        history.setRecordNote(recordNote);
    }

    @Override
    public Long getOwnerId() {
        return history.getOwnerId();
    }

    @Override
    public void setVehicleId(Long vehicleId) {
        history.setVehicleId(vehicleId);
    }

    @Override
    public long getDeletedMillis() {
        return history.getDeletedMillis();
    }

    @Override
    public void setDeletedMillis(long deletedMillis) {
        history.setDeletedMillis(deletedMillis);
    }

    @Override
    public String getVehicleName() {
        return history.getVehicleName();
    }

    @Override
    public void setAnnotation(String annotation) {
        history.setAnnotation(annotation);
    }

    @Override
    public String getLocationName() {
        return history.getLocationName();
    }

    @Override
    public void setCarrierName(String carrierName) {
        history.setCarrierName(carrierName);
    }

    @Override
    @Deprecated
    public boolean isLegacyFlag() {
        // This member is marked deprecated on the wrapper as well, so callers reaching the legacy
        // flag through it still get the compiler's deprecation warning.
        return history.isLegacyFlag();
    }

    @Override
    @Deprecated
    public void setLegacyFlag(boolean legacyFlag) {
        history.setLegacyFlag(legacyFlag);
    }

    @Override
    public long getRecordId() {
        return history.getRecordId();
    }

    @Override
    public void setParentId(long parentId) {
        // Takes a primitive, so passing a null Long from a caller unboxes and throws before the
        // call is forwarded.
        history.setParentId(parentId);
    }

    @Override
    public String getAnnotation() {
        return history.getAnnotation();
    }

    @Override
    public void setDriverName(String driverName) {
        history.setDriverName(driverName);
    }

    @Override
    public DateTime getStartTime() {
        return history.getStartTime();
    }

    @Override
    public void setCreatedAt(DateTime createdAt) {
        history.setCreatedAt(createdAt);
    }

    @Override
    public boolean isEdited() {
        return history.isEdited();
    }

    @Override
    public void setSynced(boolean synced) {
        history.setSynced(synced);
    }

    @Override
    public UUID getUuid() {
        return history.getUuid();
    }

    @Override
    public void setParentUuid(UUID parentUuid) {
        history.setParentUuid(parentUuid);
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast to IDriverHistory, so an object of any other type throws
        // ClassCastException. A null passes the cast and is handed on to the wrapped record's
        // compareTo.
        return compareHistory((IDriverHistory) o);
    }

    public int compareHistory(IDriverHistory lhs) {
        // Orders the wrapped record against lhs, following compareTo's sign convention: a negative
        // result means the wrapped record sorts first. If lhs is this wrapper, the wrapped record
        // is compared with its own wrapper rather than with itself.
        return history.compareTo(lhs);
    }

    @Override
    public DateTime getEndTime() {
        return history.getEndTime();
    }

    @Override
    public void setUpdatedAt(DateTime updatedAt) {
        history.setUpdatedAt(updatedAt);
    }

    @Override
    public DateTime getTimestamp() {
        return history.getTimestamp();
    }

    @Override
    public void setSyncedAt(DateTime syncedAt) {
        // setSyncedAt and setSyncTime are distinct interface members, and each reaches only its
        // own namesake on the wrapped record.
        history.setSyncedAt(syncedAt);
    }
}
