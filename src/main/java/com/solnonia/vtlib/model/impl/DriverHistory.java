/*
 * Holds one driver history record as a mutable object. It is made either through the nested
 * Builder or through the no-argument constructor followed by setters. The Builder collects values,
 * from defaults or copied from another IDriverHistory, and build sends each one through the
 * record's own setters, several of which reject null. Interface accessors reach fields under other
 * names: setLatitude writes distanceLastGpsKm and getSpeed reads it, so each pair has to be
 * traced. eventTime, eventType, recordOrigin and validBeginTime must be set before their getters,
 * equals, hashCode or the chronological ordering are used.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.OdometerSource;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public final class DriverHistory extends Model implements IDriverHistory, Serializable, Comparable {

	/**
	 * Read through getAutoEventEndTimestamp and written through setEventDateTime. It may stay null.
	 */
	private DateTime autoEventEndTimestamp;

	/**
	 * Read by getEventCode and written by setEventCode; the builder passes its certificationCount
	 * here, which defaults to 0.
	 */
	private int certificationCount;

	/**
	 * Read by getLocalDate and written by setLocalDate; stays null unless withCertificationDate or
	 * the copying Builder constructor supplies a date.
	 */
	private LocalDate certificationDate;

	/**
	 * Read by getRecordId and written by setParentId; the builder fills it only when copying
	 * another record, otherwise it is 0.
	 */
	private long changeRequestedBy;

	/**
	 * Read by getAnnotation and written by setDriverName, which has no null check, so it may be
	 * null.
	 */
	private String changeRequestedByName;

	/**
	 * Read by getAssetIds and written by setAssetIds, which rejects null; it starts as an empty
	 * list, so a new instance returns an empty list rather than null. The setter keeps the
	 * caller's list reference as given.
	 */
	private List<Long> coDriverUserIds = CollectionsKt.emptyList();

	/**
	 * Read by getNotes and written by setNotes, which rejects null; same empty-list start and same
	 * by-reference storage as coDriverUserIds.
	 */
	private List<String> coDriverUsernames = CollectionsKt.emptyList();

	/**
	 * Read by getSegment and written by setSegment; the builder fills it only when copying another
	 * record.
	 */
	private int dataCheck;

	/**
	 * Read by isSynced and written by setEdited; the builder's diagnosticIndicator flag lands
	 * here.
	 */
	private boolean diagnosticIndicator;

	/**
	 * Read by getSpeed and written by setLatitude; the builder passes its distanceLastGpsKm value
	 * through setLatitude into this field.
	 */
	private double distanceLastGpsKm;

	/**
	 * Read by getLocationName and written by setCarrierName, which rejects null; starts as an
	 * empty string.
	 */
	private String editReasonCode = "";

	/**
	 * Read by getDuration and written by setDuration, which rejects null; starts as a zero-length
	 * duration. equals compares it by its millisecond length.
	 */
	private Duration engineHours = new Duration(0);

	/**
	 * Read by getParentId and written by setOwnerId; nullable, and the builder fills it only when
	 * copying another record.
	 */
	private Long eventSequenceIdentifier;

	/**
	 * Read through getUpdatedAt and getEventTime and written through setEndDateTime. It has no
	 * default, so getUpdatedAt throws until it is set.
	 */
	private DateTime eventTime;

	/**
	 * No default: getEventType throws UninitializedPropertyAccessException while it is null, and
	 * setEventType rejects null, so once set it cannot be cleared through the setter.
	 */
	private EventType eventType;

	/**
	 * Nullable; read and written through getIftaState and setIftaState.
	 */
	private IftaState iftaState;

	/**
	 * Nullable; read and written through getGpsSource and setGpsSource.
	 */
	private GpsSource gpsSource;

	/**
	 * Read by getLatitude but written by setLongitude; the builder's latitude reaches this field
	 * through setLongitude.
	 */
	private double latitude;

	/**
	 * Read by getLongitude but written by setAccuracy; the builder's longitude reaches this field
	 * through setAccuracy.
	 */
	private double longitude;

	/**
	 * Read by getCarrier and written by setLocationName, which rejects null; starts as an empty
	 * string.
	 */
	private String location = "";

	/**
	 * Read by isDeleted and written by setDeleted.
	 */
	private boolean malfunctionIndicator;

	/**
	 * Read by getDriverName and written by setVehicleName, which rejects null; starts as an empty
	 * string.
	 */
	private String note = "";

	/**
	 * Read by getAccuracy and written by setSpeed; the builder's odometerKm reaches it through
	 * setSpeed.
	 */
	private double odometerKm;

	/**
	 * Nullable; read and written through getOdometerSource and setOdometerSource.
	 */
	private OdometerSource odometerSource;

	/**
	 * No default here, so getRecordOrigin throws until it is set; the builder supplies
	 * RecordOrigin.Driver unless told otherwise.
	 */
	private RecordOrigin recordOrigin;

	/**
	 * Starts at Active; setRecordStatus rejects null, so it is never null through the setter.
	 */
	private RecordStatus recordStatus = RecordStatus.Active;

	/**
	 * Starts at AOBRD; setRegulationMode rejects null.
	 */
	private RegulationMode regulationMode = RegulationMode.AOBRD;

	/**
	 * Read by getParentUuid and written by setUuid, the reverse of the uuid field below; nullable.
	 */
	private UUID relatedUuid;

	/**
	 * Read by getLocationText and written by setAnnotationText; nullable.
	 */
	private String shippingDocsManifestNo;

	/**
	 * Read by getRecordNote and written by setLocationCode; nullable.
	 */
	private String trailerNumbers;

	/**
	 * Gson reads and writes this field under the JSON key userId; in code it is read by
	 * getSequenceId and written by setRecordSequence.
	 */
	@SerializedName("userId")
	private long userServerId;

	/**
	 * Read by getLocationCode and written by setRecordNote, which rejects null; starts as an empty
	 * string.
	 */
	private String username = "";

	/**
	 * Gson reads and writes this field under the JSON key assetId; in code it is read by
	 * getOwnerId and written by setVehicleId, and it may be null.
	 */
	@SerializedName("assetId")
	private Long vehicleAssetId;

	/**
	 * Read by getVehicleName and written by setAnnotation, which rejects null; starts as an empty
	 * string.
	 */
	private String vin = "";

	/**
	 * Read by getStartTime and written by setCreatedAt; nullable, and the builder fills it only
	 * when copying another record.
	 */
	private DateTime deletedAt;

	/**
	 * Read by isEdited and written by setSynced; the builder's driverEdited flag lands here.
	 */
	private boolean driverEdit;

	/**
	 * Read by getUuid and written by setParentUuid; the builder's uuid value reaches it through
	 * setParentUuid.
	 */
	private UUID uuid;

	/**
	 * Read by getEndTime, which throws while it is null, and written by setUpdatedAt, which
	 * rejects null. A Builder sets it to the time the Builder was created unless it copies another
	 * record.
	 */
	private DateTime validBeginTime;

	/**
	 * Read by getTimestamp and written by setSyncedAt; nullable, and a new Builder leaves it null.
	 */
	private DateTime validEndTime;

	/**
	 * Read by isLegacyFlag and written by setLegacyFlag; starts as true. Neither the builder nor
	 * the constructor below touches it, so every built record starts with true.
	 */
	private boolean useCycleReset = true;

	/**
	 * Sends every builder value through the public setters, so the same null checks apply as for
	 * later edits. If any check fails the exception leaves the constructor and no record is
	 * returned. For example, a Builder with eventTime still null fails at the eventTime step with
	 * a NullPointerException.
	 */
	private DriverHistory(Builder builder) {
		// The id, versionNum, serverId and lastChangedDate values go to setId, setDeletedMillis,
		// setUpdatedMillis and setSyncTime, in that order. The copying Builder constructor reads
		// versionNum back from getDeletedMillis and serverId from getUpdatedMillis.
		setId(builder.getId());
		setDeletedMillis(builder.getVersionNum());
		setUpdatedMillis(builder.getServerId());
		setSyncTime(builder.getLastChangedDate());
		setRestState(builder.getRestState());
		setEventDateTime(builder.getAutoEventEndTimestamp());
		setEventCode(builder.getCertificationCount());
		setLocalDate(builder.getCertificationDate());
		setParentId(builder.getChangeRequestedBy());
		setDriverName(builder.getChangeRequestedByName());
		setAssetIds(builder.getCoDriverUserIds());
		setNotes(builder.getCoDriverUsernames());
		setSegment(builder.getDataCheck());
		setEdited(builder.isDiagnosticIndicator());
		setLatitude(builder.getDistanceLastGpsKm());
		setCarrierName(builder.getEditReasonCode());
		setDuration(builder.getEngineHours());
		setOwnerId(builder.getEventSequenceIdentifier());
		// The builder's plain setEventTime accepts null, so null is checked here before it reaches
		// setEndDateTime.
		DateTime eventTime = builder.getEventTime();
		if (eventTime == null) Intrinsics.throwNpe();
		setEndDateTime(eventTime);
		// Same guard for eventType, which the builder's plain setEventType can also leave null.
		EventType eventType = builder.getEventType();
		if (eventType == null) Intrinsics.throwNpe();
		setEventType(eventType);
		setIftaState(builder.getIftaState());
		setGpsSource(builder.getGpsSource());
		// Builder latitude goes through setLongitude into the latitude field, and builder
		// longitude goes through setAccuracy into the longitude field. The cross-named setters
		// keep each value in the field its getter reads.
		setLongitude(builder.getLatitude());
		setAccuracy(builder.getLongitude());
		setLocationName(builder.getLocation());
		setDeleted(builder.isMalfunctionIndicator());
		setVehicleName(builder.getNote());
		setSpeed(builder.getOdometerKm());
		setOdometerSource(builder.getOdometerSource());
		setRecordOrigin(builder.getRecordOrigin());
		setRecordStatus(builder.getRecordStatus());
		setRegulationMode(builder.getRegulationMode());
		// relatedUuid goes through setUuid, while the builder's uuid goes through setParentUuid
		// below; each lands in the field of the same name.
		setUuid(builder.getRelatedUuid());
		setAnnotationText(builder.getShippingDocsManifestNo());
		setLocationCode(builder.getTrailerNumbers());
		setRecordSequence(builder.getUserServerId());
		setRecordNote(builder.getUsername());
		setVehicleId(builder.getVehicleAssetId());
		setAnnotation(builder.getVin());
		setCreatedAt(builder.getDeletedAt());
		setSynced(builder.isDriverEdited());
		setParentUuid(builder.getUuid());
		// The no-argument Builder sets validBeginTime to the current time, so this check only
		// fails when a copied source returned null from getEndTime.
		DateTime validBeginTime = builder.getValidBeginTime();
		Intrinsics.checkExpressionValueIsNotNull(validBeginTime, "builder.validBeginTime");
		setUpdatedAt(validBeginTime);
		setSyncedAt(builder.getValidEndTime());
	}

	/**
	 * Casts to IDriverHistory, so comparing with any other type throws ClassCastException, and a
	 * null argument is rejected by compareChronologically's parameter check.
	 */
	@Override
	public int compareTo(Object other) {
		return this.compareChronologically((IDriverHistory)other);
	}

	/**
	 * Leaves eventTime, eventType, recordOrigin and validBeginTime null. Their throwing getters,
	 * equals, hashCode and ordering fail until setEndDateTime, setEventType, setRecordOrigin and
	 * setUpdatedAt have been called.
	 */
	public DriverHistory() {
	}

	@Override
	public DateTime getEventTime() {
		return this.eventTime;
	}

	@Override
	public DateTime getAutoEventEndTimestamp() {
		return this.autoEventEndTimestamp;
	}

	@Override
	public void setEventDateTime(DateTime value) {
		this.autoEventEndTimestamp = value;
	}

	@Override
	public int getEventCode() {
		return this.certificationCount;
	}

	@Override
	public void setEventCode(int value) {
		this.certificationCount = value;
	}

	@Override
	public LocalDate getLocalDate() {
		return this.certificationDate;
	}

	@Override
	public void setLocalDate(LocalDate value) {
		this.certificationDate = value;
	}

	@Override
	public List<Long> getAssetIds() {
		return this.coDriverUserIds;
	}

	@Override
	public void setAssetIds(List<Long> coDriverIds) {
		Intrinsics.checkParameterIsNotNull(coDriverIds, "coDriverIds");
		this.coDriverUserIds = coDriverIds;
	}

	@Override
	public List<String> getNotes() {
		return this.coDriverUsernames;
	}

	@Override
	public void setNotes(List<String> coDriverUsernames) {
		Intrinsics.checkParameterIsNotNull(coDriverUsernames, "coDriverUsernames");
		this.coDriverUsernames = coDriverUsernames;
	}

	@Override
	public int getSegment() {
		return this.dataCheck;
	}

	@Override
	public void setSegment(int value) {
		this.dataCheck = value;
	}

	@Override
	public boolean isSynced() {
		return this.diagnosticIndicator;
	}

	@Override
	public void setEdited(boolean value) {
		this.diagnosticIndicator = value;
	}

	@Override
	public double getSpeed() {
		return this.distanceLastGpsKm;
	}

	@Override
	public void setLatitude(double value) {
		this.distanceLastGpsKm = value;
	}

	@Override
	public String getLocationName() {
		return this.editReasonCode;
	}

	@Override
	public void setCarrierName(String reasonCode) {
		Intrinsics.checkParameterIsNotNull(reasonCode, "reasonCode");
		this.editReasonCode = reasonCode;
	}

	@Override
	public Duration getDuration() {
		return this.engineHours;
	}

	@Override
	public void setDuration(Duration engineHours) {
		Intrinsics.checkParameterIsNotNull(engineHours, "engineHours");
		this.engineHours = engineHours;
	}

	@Override
	public Long getParentId() {
		return this.eventSequenceIdentifier;
	}

	@Override
	public void setOwnerId(Long value) {
		this.eventSequenceIdentifier = value;
	}

	@Override
	public DateTime getUpdatedAt() {
		DateTime eventTime = this.eventTime;
		if (eventTime == null) {
			Intrinsics.throwUninitializedPropertyAccessException("eventTime");
		}

		return eventTime;
	}

	@Override
	public void setEndDateTime(DateTime eventTime) {
		Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
		this.eventTime = eventTime;
	}

	@Override
	public EventType getEventType() {
		EventType eventType = this.eventType;
		if (eventType == null) {
			Intrinsics.throwUninitializedPropertyAccessException("eventType");
		}

		return eventType;
	}

	@Override
	public void setEventType(EventType eventType) {
		Intrinsics.checkParameterIsNotNull(eventType, "eventType");
		this.eventType = eventType;
	}

	@Override
	public IftaState getIftaState() {
		return this.iftaState;
	}

	@Override
	public void setIftaState(IftaState value) {
		this.iftaState = value;
	}

	@Override
	public GpsSource getGpsSource() {
		return this.gpsSource;
	}

	@Override
	public void setGpsSource(GpsSource value) {
		this.gpsSource = value;
	}

	@Override
	public String getCarrier() {
		return this.location;
	}

	@Override
	public void setLocationName(String location) {
		Intrinsics.checkParameterIsNotNull(location, "location");
		this.location = location;
	}

	@Override
	public double getLatitude() {
		return this.latitude;
	}

	@Override
	public void setLongitude(double value) {
		this.latitude = value;
	}

	@Override
	public double getLongitude() {
		return this.longitude;
	}

	@Override
	public void setAccuracy(double value) {
		this.longitude = value;
	}

	@Override
	public boolean isDeleted() {
		return this.malfunctionIndicator;
	}

	@Override
	public void setDeleted(boolean value) {
		this.malfunctionIndicator = value;
	}

	@Override
	public String getDriverName() {
		return this.note;
	}

	@Override
	public void setVehicleName(String note) {
		Intrinsics.checkParameterIsNotNull(note, "note");
		this.note = note;
	}

	@Override
	public double getAccuracy() {
		return this.odometerKm;
	}

	@Override
	public void setSpeed(double value) {
		this.odometerKm = value;
	}

	@Override
	public OdometerSource getOdometerSource() {
		return this.odometerSource;
	}

	@Override
	public void setOdometerSource(OdometerSource value) {
		this.odometerSource = value;
	}

	@Override
	public RecordOrigin getRecordOrigin() {
		RecordOrigin recordOrigin = this.recordOrigin;
		if (recordOrigin == null) {
			Intrinsics.throwUninitializedPropertyAccessException("recordOrigin");
		}

		return recordOrigin;
	}

	@Override
	public void setRecordOrigin(RecordOrigin recordOrigin) {
		Intrinsics.checkParameterIsNotNull(recordOrigin, "recordOrigin");
		this.recordOrigin = recordOrigin;
	}

	@Override
	public RecordStatus getRecordStatus() {
		return this.recordStatus;
	}

	@Override
	public void setRecordStatus(RecordStatus recordStatus) {
		Intrinsics.checkParameterIsNotNull(recordStatus, "recordStatus");
		this.recordStatus = recordStatus;
	}

	@Override
	public RegulationMode getRegulationMode() {
		return this.regulationMode;
	}

	@Override
	public void setRegulationMode(RegulationMode regulationMode) {
		Intrinsics.checkParameterIsNotNull(regulationMode, "regulationMode");
		this.regulationMode = regulationMode;
	}

	@Override
	public UUID getParentUuid() {
		return this.relatedUuid;
	}

	@Override
	public void setUuid(UUID value) {
		this.relatedUuid = value;
	}

	@Override
	public String getLocationText() {
		return this.shippingDocsManifestNo;
	}

	@Override
	public void setAnnotationText(String value) {
		this.shippingDocsManifestNo = value;
	}

	@Override
	public String getRecordNote() {
		return this.trailerNumbers;
	}

	@Override
	public void setLocationCode(String value) {
		this.trailerNumbers = value;
	}

	@Override
	public String getLocationCode() {
		return this.username;
	}

	@Override
	public void setRecordNote(String userName) {
		Intrinsics.checkParameterIsNotNull(userName, "userName");
		this.username = userName;
	}

	@Override
	public long getSequenceId() {
		return this.userServerId;
	}

	@Override
	public void setRecordSequence(long value) {
		this.userServerId = value;
	}

	@Override
	public Long getOwnerId() {
		return this.vehicleAssetId;
	}

	@Override
	public void setVehicleId(Long value) {
		this.vehicleAssetId = value;
	}

	@Override
	public String getVehicleName() {
		return this.vin;
	}

	@Override
	public void setAnnotation(String vin) {
		Intrinsics.checkParameterIsNotNull(vin, "vin");
		this.vin = vin;
	}

	@Override
	public boolean isLegacyFlag() {
		return this.useCycleReset;
	}

	@Override
	public void setLegacyFlag(boolean useCycleReset) {
		this.useCycleReset = useCycleReset;
	}

	@Override
	public long getRecordId() {
		return this.changeRequestedBy;
	}

	@Override
	public void setParentId(long value) {
		this.changeRequestedBy = value;
	}

	@Override
	public String getAnnotation() {
		return this.changeRequestedByName;
	}

	@Override
	public void setDriverName(String value) {
		this.changeRequestedByName = value;
	}

	@Override
	public DateTime getStartTime() {
		return this.deletedAt;
	}

	@Override
	public void setCreatedAt(DateTime value) {
		this.deletedAt = value;
	}

	@Override
	public boolean isEdited() {
		return this.driverEdit;
	}

	@Override
	public void setSynced(boolean driverEdit) {
		this.driverEdit = driverEdit;
	}

	@Override
	public UUID getUuid() {
		return this.uuid;
	}

	@Override
	public void setParentUuid(UUID value) {
		this.uuid = value;
	}

	@Override
	public DateTime getEndTime() {
		DateTime validBeginTime = this.validBeginTime;
		if (validBeginTime == null) {
			Intrinsics.throwUninitializedPropertyAccessException("validBeginTime");
		}

		return validBeginTime;
	}

	@Override
	public void setUpdatedAt(DateTime validBeginTime) {
		Intrinsics.checkParameterIsNotNull(validBeginTime, "validBeginTime");
		this.validBeginTime = validBeginTime;
	}

	@Override
	public DateTime getTimestamp() {
		return this.validEndTime;
	}

	@Override
	public void setSyncedAt(DateTime value) {
		this.validEndTime = value;
	}

	// Orders by event time, then by valid begin time, then by event type.
	public int compareChronologically(IDriverHistory other) {
		// Rejects null, which also covers a null passed to compareTo.
		Intrinsics.checkParameterIsNotNull(other, "other");
		// Both sides go through getUpdatedAt and getEndTime, so either record missing eventTime or
		// validBeginTime throws instead of sorting.
		int compare = this.getUpdatedAt().compareTo(other.getUpdatedAt());
		return compare == 0 ? ((compare = this.getEndTime().compareTo(other.getEndTime())) == 0 ? this.getEventType().compareTo(other.getEventType()) : compare) : compare;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DriverHistory)) {
			return false;
		} else if (!super.equals(o)) {
			return false;
		} else {
			// Compares this object's fields with the other's values as read through its getters,
			// following the same cross-named pairs as above. engineHours is compared by
			// millisecond length rather than as an object.
			EqualsBuilder equalsBuilder = (new EqualsBuilder()).append(this.autoEventEndTimestamp, ((DriverHistory)o).getAutoEventEndTimestamp()).append(this.certificationCount, ((DriverHistory)o).getEventCode()).append(this.certificationDate, ((DriverHistory)o).getLocalDate()).append(this.changeRequestedBy, ((DriverHistory)o).getRecordId()).append(this.changeRequestedByName, ((DriverHistory)o).getAnnotation()).append(this.coDriverUserIds, ((DriverHistory)o).getAssetIds()).append(this.coDriverUsernames, ((DriverHistory)o).getNotes()).append(this.dataCheck, ((DriverHistory)o).getSegment()).append(this.diagnosticIndicator, ((DriverHistory)o).isSynced()).append(this.distanceLastGpsKm, ((DriverHistory)o).getSpeed()).append(this.editReasonCode, ((DriverHistory)o).getLocationName()).append(this.engineHours.getMillis(), ((DriverHistory)o).getDuration().getMillis()).append(this.eventSequenceIdentifier, ((DriverHistory)o).getParentId());
			// The four required fields are read with explicit checks, so equals throws
			// UninitializedPropertyAccessException instead of returning false when either side
			// lacks one.
			DateTime eventTime = this.eventTime;
			if (eventTime == null) {
				Intrinsics.throwUninitializedPropertyAccessException("eventTime");
			}

			equalsBuilder = equalsBuilder.append(eventTime, ((DriverHistory)o).getUpdatedAt());
			EventType eventType = this.eventType;
			if (eventType == null) {
				Intrinsics.throwUninitializedPropertyAccessException("eventType");
			}

			equalsBuilder = equalsBuilder.append(eventType, ((DriverHistory)o).getEventType()).append(this.iftaState, ((DriverHistory)o).getIftaState()).append(this.gpsSource, ((DriverHistory)o).getGpsSource()).append(this.location, ((DriverHistory)o).getCarrier()).append(this.latitude, ((DriverHistory)o).getLatitude()).append(this.longitude, ((DriverHistory)o).getLongitude()).append(this.malfunctionIndicator, ((DriverHistory)o).isDeleted()).append(this.note, ((DriverHistory)o).getDriverName()).append(this.odometerKm, ((DriverHistory)o).getAccuracy()).append(this.odometerSource, ((DriverHistory)o).getOdometerSource());
			RecordOrigin recordOrigin = this.recordOrigin;
			if (recordOrigin == null) {
				Intrinsics.throwUninitializedPropertyAccessException("recordOrigin");
			}

			equalsBuilder = equalsBuilder.append(recordOrigin, ((DriverHistory)o).getRecordOrigin()).append(this.recordStatus, ((DriverHistory)o).getRecordStatus()).append(this.regulationMode, ((DriverHistory)o).getRegulationMode()).append(this.relatedUuid, ((DriverHistory)o).getParentUuid()).append(this.shippingDocsManifestNo, ((DriverHistory)o).getLocationText()).append(this.trailerNumbers, ((DriverHistory)o).getRecordNote()).append(this.userServerId, ((DriverHistory)o).getSequenceId()).append(this.username, ((DriverHistory)o).getLocationCode()).append(this.vehicleAssetId, ((DriverHistory)o).getOwnerId()).append(this.vin, ((DriverHistory)o).getVehicleName()).append(this.useCycleReset, ((DriverHistory)o).isLegacyFlag()).append(this.driverEdit, ((DriverHistory)o).isEdited()).append(this.deletedAt, ((DriverHistory)o).getStartTime());
			DateTime validBeginTime = this.validBeginTime;
			if (validBeginTime == null) {
				Intrinsics.throwUninitializedPropertyAccessException("validBeginTime");
			}

			equalsBuilder = equalsBuilder.append(validBeginTime, ((DriverHistory)o).getEndTime()).append(this.validEndTime, ((DriverHistory)o).getTimestamp()).append(this.uuid, ((DriverHistory)o).getUuid());
			// EqualsBuilder.build returns a boxed Boolean; the null check guards its unboxing.
			Boolean isEqual = equalsBuilder.build();
			if (isEqual == null) {
				Intrinsics.throwNpe();
			}

			return isEqual.booleanValue();
		}
	}

	/**
	 * Hashes the same fields equals compares, seeded with 17 and 31 and mixed with the superclass
	 * hash. Two equal records therefore give the same value whenever the superclass hashes
	 * consistently with its equals.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = (new HashCodeBuilder(17, 31)).appendSuper(super.hashCode()).append(this.autoEventEndTimestamp).append(this.certificationCount).append(this.certificationDate).append(this.changeRequestedBy).append(this.changeRequestedByName).append(this.coDriverUserIds).append(this.coDriverUsernames).append(this.dataCheck).append(this.diagnosticIndicator).append(this.distanceLastGpsKm).append(this.engineHours).append(this.eventSequenceIdentifier);
		// As in equals, the required fields throw when unset, so an incomplete record cannot be
		// hashed or put into a hashed collection.
		DateTime eventTime = this.eventTime;
		if (eventTime == null) {
			Intrinsics.throwUninitializedPropertyAccessException("eventTime");
		}

		hashCodeBuilder = hashCodeBuilder.append(eventTime);
		EventType eventType = this.eventType;
		if (eventType == null) {
			Intrinsics.throwUninitializedPropertyAccessException("eventType");
		}

		hashCodeBuilder = hashCodeBuilder.append(eventType).append(this.iftaState).append(this.gpsSource).append(this.location).append(this.latitude).append(this.longitude).append(this.malfunctionIndicator).append(this.note).append(this.odometerKm).append(this.odometerSource);
		RecordOrigin recordOrigin = this.recordOrigin;
		if (recordOrigin == null) {
			Intrinsics.throwUninitializedPropertyAccessException("recordOrigin");
		}

		hashCodeBuilder = hashCodeBuilder.append(recordOrigin).append(this.recordStatus).append(this.regulationMode).append(this.relatedUuid).append(this.shippingDocsManifestNo).append(this.trailerNumbers).append(this.userServerId).append(this.username).append(this.vehicleAssetId).append(this.vin).append(this.editReasonCode).append(this.useCycleReset).append(this.deletedAt).append(this.driverEdit).append(this.uuid);
		DateTime validBeginTime = this.validBeginTime;
		if (validBeginTime == null) {
			Intrinsics.throwUninitializedPropertyAccessException("validBeginTime");
		}

		hashCodeBuilder = hashCodeBuilder.append(validBeginTime).append(this.validEndTime);
		// The boxed result of HashCodeBuilder.build is checked before unboxing.
		Integer hash = hashCodeBuilder.build();
		if (hash == null) {
			Intrinsics.throwNpe();
		}

		return hash.intValue();
	}

	/**
	 * Collects record values with chained with-methods and turns them into a DriverHistory with
	 * build. One constructor starts from defaults, the other copies an existing IDriverHistory.
	 * Some values (id, versionNum, serverId, lastChangedDate, restState, autoEventEndTimestamp,
	 * changeRequestedBy, changeRequestedByName, dataCheck, eventSequenceIdentifier, deletedAt,
	 * validBeginTime, validEndTime) have no with-method and come only from the defaults or a
	 * copied record.
	 */
	public static final class Builder {

		/**
		 * Starts at 1 and is passed to setDeletedMillis on build; the copying constructor replaces
		 * it with the source's getDeletedMillis.
		 */
		private long versionNum = 1L;

		private long serverId;

		private DateTime lastChangedDate;

		private RestState restState;

		private DateTime autoEventEndTimestamp;

		private int certificationCount;

		private LocalDate certificationDate;

		private long changeRequestedBy;

		private String changeRequestedByName;

		private List<Long> coDriverUserIds;

		private List<String> coDriverUsernames;

		private int dataCheck;

		private boolean diagnosticIndicator;

		private double distanceLastGpsKm;

		private String editReasonCode;

		private Duration engineHours;

		private Long eventSequenceIdentifier;

		private DateTime eventTime;

		private EventType eventType;

		private IftaState iftaState;

		private GpsSource gpsSource;

		private double latitude;

		private double longitude;

		private String location;

		private boolean malfunctionIndicator;

		private String note;

		private double odometerKm;

		private OdometerSource odometerSource;

		private RecordOrigin recordOrigin;

		private RecordStatus recordStatus;

		private RegulationMode regulationMode;

		private UUID relatedUuid;

		private String shippingDocsManifestNo;

		private String trailerNumbers;

		private long userServerId;

		private String username;

		private Long vehicleAssetId;

		private String vin;

		private DateTime deletedAt;

		private boolean driverEdited;

		private UUID uuid;

		private DateTime validBeginTime;

		private DateTime validEndTime;

		/**
		 * The no-argument constructor never assigns id, so it stays 0 there; the copying
		 * constructor takes it from the source's getCreatedMillis.
		 */
		public final long getId() {
			return id;
		}

		private long id;
		public final long getVersionNum() {
			return this.versionNum;
		}

		public final long getServerId() {
			return this.serverId;
		}

		public final DateTime getLastChangedDate() {
			return this.lastChangedDate;
		}

		public final RestState getRestState() {
			return this.restState;
		}

		public final DateTime getAutoEventEndTimestamp() {
			return this.autoEventEndTimestamp;
		}

		public final int getCertificationCount() {
			return this.certificationCount;
		}

		public final LocalDate getCertificationDate() {
			return this.certificationDate;
		}

		public final long getChangeRequestedBy() {
			return this.changeRequestedBy;
		}

		public final String getChangeRequestedByName() {
			return this.changeRequestedByName;
		}

		public final List<Long> getCoDriverUserIds() {
			return this.coDriverUserIds;
		}

		public final List<String> getCoDriverUsernames() {
			return this.coDriverUsernames;
		}

		public final int getDataCheck() {
			return this.dataCheck;
		}

		public final boolean isDiagnosticIndicator() {
			return this.diagnosticIndicator;
		}

		public final double getDistanceLastGpsKm() {
			return this.distanceLastGpsKm;
		}

		public final String getEditReasonCode() {
			return this.editReasonCode;
		}

		public final Duration getEngineHours() {
			return this.engineHours;
		}

		public final Long getEventSequenceIdentifier() {
			return this.eventSequenceIdentifier;
		}

		/**
		 * Unlike withEventTime, this setter accepts null; a null left here makes build fail with a
		 * NullPointerException.
		 */
		public final void setEventTime(DateTime eventTime) {
			this.eventTime = eventTime;
		}

		public final DateTime getEventTime() {
			return this.eventTime;
		}

		/**
		 * Also accepts null, unlike withEventType; build then fails the same way as with a missing
		 * event time.
		 */
		public final void setEventType(EventType eventType) {
			this.eventType = eventType;
		}

		public final EventType getEventType() {
			return this.eventType;
		}

		public final IftaState getIftaState() {
			return this.iftaState;
		}

		public final GpsSource getGpsSource() {
			return this.gpsSource;
		}

		public final double getLatitude() {
			return this.latitude;
		}

		public final double getLongitude() {
			return this.longitude;
		}

		public final String getLocation() {
			return this.location;
		}

		public final boolean isMalfunctionIndicator() {
			return this.malfunctionIndicator;
		}

		public final String getNote() {
			return this.note;
		}

		public final double getOdometerKm() {
			return this.odometerKm;
		}

		public final OdometerSource getOdometerSource() {
			return this.odometerSource;
		}

		public final RecordOrigin getRecordOrigin() {
			return this.recordOrigin;
		}

		/**
		 * Rejects null, like withRecordOrigin, so recordOrigin is never null on build.
		 */
		public final void setRecordOrigin(RecordOrigin recordOrigin) {
			Intrinsics.checkParameterIsNotNull(recordOrigin, "<set-?>");
			this.recordOrigin = recordOrigin;
		}

		public final RecordStatus getRecordStatus() {
			return this.recordStatus;
		}

		/**
		 * Rejects null; the value becomes the record's status through setRecordStatus on build.
		 */
		public final void setRecordStatus(RecordStatus recordStatus) {
			Intrinsics.checkParameterIsNotNull(recordStatus, "<set-?>");
			this.recordStatus = recordStatus;
		}

		public final RegulationMode getRegulationMode() {
			return this.regulationMode;
		}

		public final UUID getRelatedUuid() {
			return this.relatedUuid;
		}

		public final String getShippingDocsManifestNo() {
			return this.shippingDocsManifestNo;
		}

		public final String getTrailerNumbers() {
			return this.trailerNumbers;
		}

		public final long getUserServerId() {
			return this.userServerId;
		}

		public final String getUsername() {
			return this.username;
		}

		public final Long getVehicleAssetId() {
			return this.vehicleAssetId;
		}

		public final String getVin() {
			return this.vin;
		}

		public final DateTime getDeletedAt() {
			return this.deletedAt;
		}

		public final boolean isDriverEdited() {
			return this.driverEdited;
		}

		public final UUID getUuid() {
			return this.uuid;
		}

		public final DateTime getValidBeginTime() {
			return this.validBeginTime;
		}

		public final DateTime getValidEndTime() {
			return this.validEndTime;
		}

		public final Builder withCertificationCount(int certificationCount) {
			this.certificationCount = certificationCount;
			return this;
		}

		public final Builder withCertificationDate(LocalDate val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.certificationDate = val;
			return this;
		}

		/**
		 * Stores the caller's list itself, and build hands that same list to the record, so
		 * records built from this Builder share it.
		 */
		public final Builder withCoDriverUserIds(List<Long> val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.coDriverUserIds = val;
			return this;
		}

		public final Builder withCoDriverUsernames(List<String> val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.coDriverUsernames = val;
			return this;
		}

		public final Builder withDiagnosticIndicator(boolean diagnosticIndicator) {
			this.diagnosticIndicator = diagnosticIndicator;
			return this;
		}

		public final Builder withDistanceLastGpsKm(double distanceLastGpsKm) {
			this.distanceLastGpsKm = distanceLastGpsKm;
			return this;
		}

		public final Builder withEditReasonCode(String val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.editReasonCode = val;
			return this;
		}

		public final Builder withEngineHours(Duration val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.engineHours = val;
			return this;
		}

		/**
		 * One of the two values, with withEventType, that must be supplied on a fresh Builder
		 * before build can succeed.
		 */
		public final Builder withEventTime(DateTime val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.eventTime = val;
			return this;
		}

		public final Builder withEventType(EventType val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.eventType = val;
			return this;
		}

		public final Builder withIftaState(IftaState iftaState) {
			this.iftaState = iftaState;
			return this;
		}

		public final Builder withGpsSource(GpsSource gpsSource) {
			this.gpsSource = gpsSource;
			return this;
		}

		public final Builder withLatitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public final Builder withLongitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public final Builder withLocation(String val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.location = val;
			return this;
		}

		public final Builder withMalfunctionIndicator(boolean malfunctionIndicator) {
			this.malfunctionIndicator = malfunctionIndicator;
			return this;
		}

		public final Builder withNote(String val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.note = val;
			return this;
		}

		public final Builder withOdometerKm(double odometerKm) {
			this.odometerKm = odometerKm;
			return this;
		}

		public final Builder withOdometerSource(OdometerSource odometerSource) {
			this.odometerSource = odometerSource;
			return this;
		}

		/**
		 * Replaces the Driver default; null is rejected here rather than at build.
		 */
		public final Builder withRecordOrigin(RecordOrigin val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.recordOrigin = val;
			return this;
		}

		public final Builder withRecordStatus(RecordStatus val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.recordStatus = val;
			return this;
		}

		public final Builder withRegulationMode(RegulationMode val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.regulationMode = val;
			return this;
		}

		public final Builder withRelatedUuid(UUID relatedUuid) {
			this.relatedUuid = relatedUuid;
			return this;
		}

		/**
		 * Rejects null here, though the record's own setAnnotationText accepts null.
		 */
		public final Builder withShippingDocsManifestNo(String val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.shippingDocsManifestNo = val;
			return this;
		}

		/**
		 * Rejects null here, though the record's own setLocationCode accepts null.
		 */
		public final Builder withTrailerNumbers(String val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.trailerNumbers = val;
			return this;
		}

		public final Builder withUserServerId(long userServerId) {
			this.userServerId = userServerId;
			return this;
		}

		public final Builder withUsername(String val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.username = val;
			return this;
		}

		public final Builder withVehicleAssetId(Long vehicleAssetId) {
			this.vehicleAssetId = vehicleAssetId;
			return this;
		}

		public final Builder withVin(String val) {
			Intrinsics.checkParameterIsNotNull(val, "val");
			this.vin = val;
			return this;
		}

		public final Builder withDriverEdited(boolean driverEdited) {
			this.driverEdited = driverEdited;
			return this;
		}

		public final Builder withUuid(UUID uuid) {
			this.uuid = uuid;
			return this;
		}

		/**
		 * Each call makes a new record from the Builder's current state, so one Builder can
		 * produce several records. They share list references and the same validBeginTime.
		 */
		public final IDriverHistory build() {
			return (IDriverHistory)(new DriverHistory(this));
		}

		/**
		 * Fills defaults that build accepts except eventTime and eventType, which start null and
		 * must be given. validBeginTime is taken as the current time now, when the Builder is
		 * made, not when build runs; validEndTime is left null.
		 */
		public Builder() {
			this.serverId = 0L;
			this.lastChangedDate = new DateTime(0L);
			this.restState = RestState.NONE;
			this.autoEventEndTimestamp = null;
			this.certificationCount = 0;
			this.certificationDate = null;
			this.changeRequestedBy = 0L;
			this.changeRequestedByName = null;
			this.coDriverUserIds = CollectionsKt.emptyList();
			this.coDriverUsernames = CollectionsKt.emptyList();
			this.dataCheck = 0;
			this.diagnosticIndicator = false;
			this.distanceLastGpsKm = 0.0D;
			this.editReasonCode = "";
			this.engineHours = new Duration(0L);
			this.eventSequenceIdentifier = null;
			this.eventTime = null;
			this.eventType = null;
			this.iftaState = null;
			this.gpsSource = null;
			this.latitude = 0.0D;
			this.longitude = 0.0D;
			this.location = "";
			this.malfunctionIndicator = false;
			this.note = "";
			this.odometerKm = 0.0D;
			this.odometerSource = null;
			this.recordOrigin = RecordOrigin.Driver;
			this.recordStatus = RecordStatus.Active;
			this.regulationMode = RegulationMode.AOBRD;
			this.relatedUuid = null;
			this.shippingDocsManifestNo = null;
			this.trailerNumbers = null;
			this.userServerId = 0L;
			this.username = "";
			this.vehicleAssetId = null;
			this.vin = "";
			this.deletedAt = null;
			this.driverEdited = false;
			this.uuid = null;
			// Because this is captured at construction, two records built from the same Builder a
			// minute apart still carry the same valid begin time.
			this.validBeginTime = DateTime.now();
		}

		/**
		 * Writes the same defaults as the other constructor and then overwrites each one from h.
		 * Each value is read through the getter that matches the record setter used on build, so
		 * building from a copy of a DriverHistory reproduces its fields. For example, h.getSpeed()
		 * fills distanceLastGpsKm, which build passes to setLatitude, and getSpeed reads it back.
		 * useCycleReset is not carried over, so the copy starts with true.
		 */
		public Builder(IDriverHistory h) {
			Intrinsics.checkParameterIsNotNull(h, "h");
			this.versionNum = 1L;
			this.serverId = 0L;
			this.lastChangedDate = new DateTime(0L);
			this.restState = RestState.NONE;
			this.autoEventEndTimestamp = null;
			this.certificationCount = 0;
			this.certificationDate = null;
			this.changeRequestedBy = 0L;
			this.changeRequestedByName = null;
			this.coDriverUserIds = CollectionsKt.emptyList();
			this.coDriverUsernames = CollectionsKt.emptyList();
			this.dataCheck = 0;
			this.diagnosticIndicator = false;
			this.distanceLastGpsKm = 0.0D;
			this.editReasonCode = "";
			this.engineHours = new Duration(0L);
			this.eventSequenceIdentifier = null;
			this.eventTime = null;
			this.eventType = null;
			this.iftaState = null;
			this.gpsSource = null;
			this.latitude = 0.0D;
			this.longitude = 0.0D;
			this.location = "";
			this.malfunctionIndicator = false;
			this.note = "";
			this.odometerKm = 0.0D;
			this.odometerSource = null;
			this.recordOrigin = RecordOrigin.Driver;
			this.recordStatus = RecordStatus.Active;
			this.regulationMode = RegulationMode.AOBRD;
			this.relatedUuid = null;
			this.shippingDocsManifestNo = null;
			this.trailerNumbers = null;
			this.userServerId = 0L;
			this.username = "";
			this.vehicleAssetId = null;
			this.vin = "";
			this.deletedAt = null;
			this.driverEdited = false;
			this.uuid = null;
			this.validBeginTime = DateTime.now();
			// versionNum, serverId and id are taken from h here, overwriting the defaults set just
			// above.
			this.id = h.getCreatedMillis();
			this.versionNum = h.getDeletedMillis();
			this.serverId = h.getUpdatedMillis();
			// lastChangedDate and restState must be non-null on the source; a null from either
			// getter makes the copy fail at once.
			DateTime lastChangedDate = h.getSyncTime();
			Intrinsics.checkExpressionValueIsNotNull(lastChangedDate, "h.lastChangedDate");
			this.lastChangedDate = lastChangedDate;
			RestState restState = h.getRestState();
			Intrinsics.checkExpressionValueIsNotNull(restState, "h.restState");
			this.restState = restState;
			this.autoEventEndTimestamp = h.getAutoEventEndTimestamp();
			this.certificationCount = h.getEventCode();
			this.certificationDate = h.getLocalDate();
			this.changeRequestedBy = h.getRecordId();
			this.changeRequestedByName = h.getAnnotation();
			// The source's lists are taken by reference, so the copy and the source share them.
			List<Long> coDriverUserIds = h.getAssetIds();
			Intrinsics.checkExpressionValueIsNotNull(coDriverUserIds, "h.coDriverUserIds");
			this.coDriverUserIds = coDriverUserIds;
			List<String> coDriverUsernames = h.getNotes();
			Intrinsics.checkExpressionValueIsNotNull(coDriverUsernames, "h.coDriverUsernames");
			this.coDriverUsernames = coDriverUsernames;
			this.dataCheck = h.getSegment();
			this.diagnosticIndicator = h.isSynced();
			this.distanceLastGpsKm = h.getSpeed();
			String editReasonCode = h.getLocationName();
			Intrinsics.checkExpressionValueIsNotNull(editReasonCode, "h.editReasonCode");
			this.editReasonCode = editReasonCode;
			Duration engineHours = h.getDuration();
			Intrinsics.checkExpressionValueIsNotNull(engineHours, "h.engineHours");
			this.engineHours = engineHours;
			this.eventSequenceIdentifier = h.getParentId();
			// For a DriverHistory source, getUpdatedAt throws if the event time was never set, so
			// an incomplete record cannot be copied; eventType is copied as is and may be null
			// from other sources.
			this.eventTime = h.getUpdatedAt();
			this.eventType = h.getEventType();
			this.iftaState = h.getIftaState();
			this.gpsSource = h.getGpsSource();
			this.latitude = h.getLatitude();
			this.longitude = h.getLongitude();
			String location = h.getCarrier();
			Intrinsics.checkExpressionValueIsNotNull(location, "h.location");
			this.location = location;
			this.malfunctionIndicator = h.isDeleted();
			String note = h.getDriverName();
			Intrinsics.checkExpressionValueIsNotNull(note, "h.note");
			this.note = note;
			this.odometerKm = h.getAccuracy();
			this.odometerSource = h.getOdometerSource();
			// recordOrigin, recordStatus and regulationMode must be non-null on the source,
			// matching the record setters that reject null.
			RecordOrigin recordOrigin = h.getRecordOrigin();
			Intrinsics.checkExpressionValueIsNotNull(recordOrigin, "h.recordOrigin");
			this.recordOrigin = recordOrigin;
			RecordStatus recordStatus = h.getRecordStatus();
			Intrinsics.checkExpressionValueIsNotNull(recordStatus, "h.recordStatus");
			this.recordStatus = recordStatus;
			RegulationMode regulationMode = h.getRegulationMode();
			Intrinsics.checkExpressionValueIsNotNull(regulationMode, "h.regulationMode");
			this.regulationMode = regulationMode;
			this.relatedUuid = h.getParentUuid();
			this.shippingDocsManifestNo = h.getLocationText();
			this.trailerNumbers = h.getRecordNote();
			this.userServerId = h.getSequenceId();
			String username = h.getLocationCode();
			Intrinsics.checkExpressionValueIsNotNull(username, "h.username");
			this.username = username;
			this.vehicleAssetId = h.getOwnerId();
			String vin = h.getVehicleName();
			Intrinsics.checkExpressionValueIsNotNull(vin, "h.vin");
			this.vin = vin;
			this.deletedAt = h.getStartTime();
			this.driverEdited = h.isEdited();
			this.uuid = h.getUuid();
			// Replaces the current-time default with the source's valid begin time; for a
			// DriverHistory source, getEndTime throws when that time was never set.
			this.validBeginTime = h.getEndTime();
			this.validEndTime = h.getTimestamp();
		}
	}
}
