/*
 * An immutable snapshot of a driver's live state at one event. It carries available durations,
 * gain-time details, next violation, position and speed, GPS source, device software details and
 * vehicle power. The private constructor copies every value from the nested Builder into final
 * fields once, so later builder changes never reach a built status. Gson annotations rename the
 * account, break and user fields in JSON.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class DriverStatus extends Model {

    /**
     * Serialized by Gson under "accountId". As a primitive it is 0 when the builder never set it.
     */
    @SerializedName("accountId")
    private final long accountServerId;

    /**
     * Boxed, so an unset asset stays null rather than becoming 0.
     */
    private final Long assetId;

    /**
     * Serialized by Gson under "availableBreak".
     */
    @SerializedName("availableBreak")
    private final Duration availableBrk;

    private final Duration availableCycle;

    private final Duration availableDrive;

    private final Duration availableShift;

    private final DateTime eventTime;

    private final EventType eventType;

    private final Duration gainTimeHowMuch;

    private final DateTime gainTimeWhen;

    private final String gainTimeWhich;

    private final GpsSource gpsSource;
    private final double latitude;

    private final String location;
    private final double longitude;

    private final String mobileOSVersion;

    private final String nextViolation;

    private final DateTime nextViolationTimestamp;

    private final String softwareVersion;
    private final double speedKm;

    @SerializedName("userId")
    private final long userServerId;
    private final boolean vehiclePowerOn;

    /**
     * Copies each builder value exactly once. Because the fields are final, the built status
     * cannot change afterward.
     */
    private DriverStatus(Builder builder) {
        this.accountServerId = builder.getAccountServerId();
        this.assetId = builder.getAssetId();
        this.availableBrk = builder.getAvailableBrk();
        this.availableCycle = builder.getAvailableCycle();
        this.availableDrive = builder.getAvailableDrive();
        this.availableShift = builder.getAvailableShift();
        this.eventTime = builder.getEventTime();
        this.eventType = builder.getEventType();
        this.gainTimeHowMuch = builder.getGainTimeHowMuch();
        this.gainTimeWhen = builder.getGainTimeWhen();
        this.gainTimeWhich = builder.getGainTimeWhich();
        this.latitude = builder.getLatitude();
        this.longitude = builder.getLongitude();
        this.location = builder.getLocation();
        this.mobileOSVersion = builder.getMobileOSVersion();
        this.nextViolation = builder.getNextViolation();
        this.nextViolationTimestamp = builder.getNextViolationTimestamp();
        this.softwareVersion = builder.getSoftwareVersion();
        this.speedKm = builder.getSpeedKm();
        this.userServerId = builder.getUserServerId();
        this.vehiclePowerOn = builder.isVehiclePowerOn();
        this.gpsSource = builder.getGpsSource();
    }

    /**
     * Unset object values stay null, and unset numbers and flags are 0 or false. All values reach
     * the status only through build().
     */
    public static final class Builder {

        private Long assetId;

        private Duration availableBrk;

        private Duration availableCycle;

        private Duration availableDrive;

        private Duration availableShift;

        private DateTime eventTime;

        private EventType eventType;

        private Duration gainTimeHowMuch;

        private DateTime gainTimeWhen;

        private String gainTimeWhich;

        private String mobileOSVersion;

        private String nextViolation;

        private String softwareVersion;
        private long userServerId;
        private double latitude;
        private double longitude;
        private double speedKm;
        private long accountServerId;

        private GpsSource gpsSource;

        private String location;

        private DateTime nextViolationTimestamp;
        private boolean vehiclePowerOn;

        public final long getAccountServerId() {
            return this.accountServerId;
        }

        public final String getMobileOSVersion() {
            return this.mobileOSVersion;
        }

        public final Long getAssetId() {
            return this.assetId;
        }

        public final Duration getAvailableBrk() {
            return this.availableBrk;
        }

        public final Duration getAvailableCycle() {
            return this.availableCycle;
        }

        public final Duration getAvailableDrive() {
            return this.availableDrive;
        }

        public final Duration getAvailableShift() {
            return this.availableShift;
        }

        public final DateTime getEventTime() {
            return this.eventTime;
        }

        public final EventType getEventType() {
            return this.eventType;
        }

        public final Duration getGainTimeHowMuch() {
            return this.gainTimeHowMuch;
        }

        public final DateTime getGainTimeWhen() {
            return this.gainTimeWhen;
        }

        public final String getGainTimeWhich() {
            return this.gainTimeWhich;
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

        public final String getNextViolation() {
            return this.nextViolation;
        }

        public final DateTime getNextViolationTimestamp() {
            return this.nextViolationTimestamp;
        }

        public final String getSoftwareVersion() {
            return this.softwareVersion;
        }

        public final double getSpeedKm() {
            return this.speedKm;
        }

        public final long getUserServerId() {
            return this.userServerId;
        }

        public final boolean isVehiclePowerOn() {
            return this.vehiclePowerOn;
        }

        public final GpsSource getGpsSource() {
            return this.gpsSource;
        }

        public final Builder setAccountServerId(long accountServerId) {
            this.accountServerId = accountServerId;
            return this;
        }

        public final Builder setAssetId(Long assetId) {
            this.assetId = assetId;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot sit in a call chain and must be
         * called as its own statement.
         */
        public final void setAvailableBrk(Duration availableBreak) {
            this.availableBrk = availableBreak;
        }

        public final Builder setAvailableCycle(Duration availableCycle) {
            this.availableCycle = availableCycle;
            return this;
        }

        public final Builder setAvailableDrive(Duration availableDrive) {
            this.availableDrive = availableDrive;
            return this;
        }

        public final Builder setAvailableShift(Duration availableShift) {
            this.availableShift = availableShift;
            return this;
        }

        public final Builder setEventTime(DateTime eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public final Builder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public final Builder setGainTimeHowMuch(Duration gainTimeHowMuch) {
            this.gainTimeHowMuch = gainTimeHowMuch;
            return this;
        }

        public final Builder setGainTimeWhen(DateTime gainTimeWhen) {
            this.gainTimeWhen = gainTimeWhen;
            return this;
        }

        public final Builder setGainTimeWhich(String gainTimeWhich) {
            this.gainTimeWhich = gainTimeWhich;
            return this;
        }

        public final Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public final Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public final Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public final Builder setMobileOSVersion(String mobileOSVersion) {
            this.mobileOSVersion = mobileOSVersion;
            return this;
        }

        public final Builder setNextViolation(String nextViolation) {
            this.nextViolation = nextViolation;
            return this;
        }

        public final Builder setNextViolationTimestamp(DateTime nextViolationTimestamp) {
            this.nextViolationTimestamp = nextViolationTimestamp;
            return this;
        }

        public final Builder setSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        /**
         * Takes a boxed Double and unboxes it, so passing null throws NullPointerException.
         */
        public final Builder setSpeedKm(Double speedKm) {
            this.speedKm = speedKm.doubleValue();
            return this;
        }

        public final Builder setUserServerId(long userServerId) {
            this.userServerId = userServerId;
            return this;
        }

        public final Builder setVehiclePowerOn(boolean vehiclePowerOn) {
            this.vehiclePowerOn = vehiclePowerOn;
            return this;
        }

        public final Builder setGpsSource(GpsSource gpsSource) {
            this.gpsSource = gpsSource;
            return this;
        }

        /**
         * Each call makes a new status from the current values, so one builder can produce several
         * snapshots as its values change between calls.
         */
        public final DriverStatus build() {
            return new DriverStatus(this);
        }
    }
}
