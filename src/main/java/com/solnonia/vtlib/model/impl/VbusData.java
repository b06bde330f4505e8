/*
 * Holds one vehicle-bus sample in nullable boxed fields, so a reading the bus never sent stays
 * null instead of reading as zero; userId is the only primitive. Each reading has exactly one
 * backing field, and the alias accessors further down read and write that same field, so a value
 * set under any name shows up under all of them. Free-form key/value pairs live in a separate map
 * reached through the IFields methods. copy() clones the whole object, that map included, through
 * Java serialization, and the nested Companion hands out the reading keys through getters.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.solnonia.model.IFields;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * One sample of vehicle-bus data: the engine-bus readings and the position at one time.
 * The stored and synced readings follow the vbus_data columns (VtContract.VbusData2); the
 * device-side readings travel only inside the app. Distances are in km, speeds in km/h.
 * The device readers and screens reach the same readings under a few other names (aliases below).
 */
public class VbusData extends Model implements IFields {

    /** Keys of the readings, as device records are parsed into maps and shown on debug screens. */
    public static final String VBUS_MANAGER = "VBUS_MANAGER";
    /**
     * Each key's string equals its constant's name, so a parsed map or a debug screen shows the
     * same text the code refers to.
     */
    public static final String VBUS_FIRMWARE_VERSION = "VBUS_FIRMWARE_VERSION";
    public static final String VBUS_SERIAL_NUMBER = "VBUS_SERIAL_NUMBER";
    public static final String VBUS_VIN = "VBUS_VIN";
    public static final String VBUS_TIMESTAMP = "VBUS_TIMESTAMP";
    public static final String VBUS_ODOMETER_KM = "VBUS_ODOMETER_KM";
    public static final String VBUS_ODOMETER_KM_TIMESTAMP = "VBUS_ODOMETER_KM_TIMESTAMP";
    public static final String VBUS_HI_RES_ODOMETER = "VBUS_HI_RES_ODOMETER";
    public static final String VBUS_ENG_TOTAL_HOURS = "VBUS_ENG_TOTAL_HOURS";
    public static final String VBUS_ENG_TOTAL_HOURS_TIMESTAMP = "VBUS_ENG_TOTAL_HOURS_TIMESTAMP";
    public static final String VBUS_VEHICLE_SPEED_KPH = "VBUS_VEHICLE_SPEED_KPH";
    public static final String VBUS_VEHICLE_SPEED_KPH_TIMESTAMP = "VBUS_VEHICLE_SPEED_KPH_TIMESTAMP";
    public static final String VBUS_ENG_RPM = "VBUS_ENG_RPM";
    public static final String VBUS_ENG_RPM_TIMESTAMP = "VBUS_ENG_RPM_TIMESTAMP";
    public static final String VBUS_ENG_COOLANT_TEMP = "VBUS_ENG_COOLANT_TEMP";
    public static final String VBUS_FUEL_LEVEL = "VBUS_FUEL_LEVEL";
    public static final String VBUS_FUEL_ECONOMY = "VBUS_FUEL_ECONOMY";
    public static final String VBUS_FUEL_USED = "VBUS_FUEL_USED";
    public static final String VBUS_TRANS_GEAR = "VBUS_TRANS_GEAR";
    public static final String VBUS_PARKING_BRAKE = "VBUS_PARKING_BRAKE";
    public static final String VBUS_HEADING = "VBUS_HEADING";
    public static final String VBUS_LATITUDE = "VBUS_LATITUDE";
    public static final String VBUS_LONGITUDE = "VBUS_LONGITUDE";
    /** Field key under which a location fact carries the vehicle's odometer. */
    public static final String FACT_VALUE_KEY = "vbus_odometer_km";

    /**
     * The only instance of the nested Companion class, since its constructor is private; callers
     * reach the keys through it, as VbusData.Companion.getVbusVin(), which returns the same string
     * as VBUS_VIN.
     */
    public static final Companion Companion = new Companion();

    // stored in vbus_data and synced
    private String vin;
    /**
     * Boxed so that null means no value was given, which stays distinct from a real 0 or 0.0; a
     * caller that unboxes one of these getters must check for null first, as isIgnitionOn does for
     * ignition, or auto-unboxing throws a NullPointerException.
     */
    private Long assetId;
    private Long driverHistoryId;
    /**
     * The one primitive among the stored fields: a sample never given a user reads 0, not null.
     * getLastSyncMillis and setLastSyncMillis read and write this same field.
     */
    private long userId;
    /**
     * The time of the sample as a whole; getStartTime returns it too. The per-reading times
     * further down are separate fields, so setting this one leaves them unchanged.
     */
    private DateTime timestamp;
    private Double odometer;
    private Double highResOdometer;
    private Double tripOdometer;
    private Double engineTotalHours;
    private Double vehicleSpeed;
    private Double engineSpeedRpm;
    private Double throttle;
    private Double fuelRate;
    private Double fuelTotalUsed;
    private Double fuelEconomy;
    private Integer transCurrentGear;
    private Double engineCoolantTemp;
    private Double engineOilPressure;
    private Double batteryVoltage;
    private Boolean ignition;
    private Boolean ptoStatus;
    private Boolean seatBelt;
    /**
     * Integer, not Boolean: setBrakeApplied writes only 1 or 0 here, while setParkingBrake stores
     * whatever value it is given, null included.
     */
    private Integer parkingBrake;
    private Double latitude;
    private Double longitude;

    // device-side readings, kept inside the app only
    @Expose(serialize = false, deserialize = false)
    private String manager;
    /**
     * getSourceType and setSourceType reach this same deviceType field.
     */
    @Expose(serialize = false, deserialize = false)
    private String deviceType;
    @Expose(serialize = false, deserialize = false)
    private String firmwareVersion;
    @Expose(serialize = false, deserialize = false)
    private String serialNumber;
    @Expose(serialize = false, deserialize = false)
    private Double heading;
    @Expose(serialize = false, deserialize = false)
    private Double fuelLevel;
    @Expose(serialize = false, deserialize = false)
    private Double percentLoad;
    @Expose(serialize = false, deserialize = false)
    private Double ambientTemp;
    @Expose(serialize = false, deserialize = false)
    private Double batteryLevel;
    @Expose(serialize = false, deserialize = false)
    private Double signalStrength;
    @Expose(serialize = false, deserialize = false)
    private Double distanceTraveled;
    @Expose(serialize = false, deserialize = false)
    private Double targetSpeed;
    @Expose(serialize = false, deserialize = false)
    private Double generatedSpeed;
    @Expose(serialize = false, deserialize = false)
    private Integer doorStatus;
    @Expose(serialize = false, deserialize = false)
    private Integer diagnosticCode;
    @Expose(serialize = false, deserialize = false)
    private Boolean dataLinkConnected;
    /**
     * Times of single readings, each its own field. Several alias pairs below share them:
     * odometerTimestamp is also reached as OdometerKmTimestamp and OdometerTime, and
     * speedTimestamp as VehicleSpeedKphTimestamp, VehicleSpeedTimestamp and SpeedTime.
     */
    @Expose(serialize = false, deserialize = false)
    private DateTime odometerTimestamp;
    @Expose(serialize = false, deserialize = false)
    private DateTime engineHoursTimestamp;
    @Expose(serialize = false, deserialize = false)
    private DateTime speedTimestamp;
    @Expose(serialize = false, deserialize = false)
    private DateTime engineRpmTimestamp;
    /**
     * Also read and written as GpsTime; separate from the sample timestamp and from
     * headingTimestamp.
     */
    @Expose(serialize = false, deserialize = false)
    private DateTime locationTimestamp;
    @Expose(serialize = false, deserialize = false)
    private DateTime fuelFlowTime;
    @Expose(serialize = false, deserialize = false)
    private DateTime batteryLevelTime;
    @Expose(serialize = false, deserialize = false)
    private DateTime signalTime;
    @Expose(serialize = false, deserialize = false)
    private DateTime targetSpeedTime;
    @Expose(serialize = false, deserialize = false)
    private DateTime receivedTimestamp;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public Long getDriverHistoryId() {
        return driverHistoryId;
    }

    public void setDriverHistoryId(Long driverHistoryId) {
        this.driverHistoryId = driverHistoryId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Kilometres. getOdometerKm and getFactValue return this same field and setOdometerKm writes
     * it, so all three always agree.
     */
    public Double getOdometer() {
        return odometer;
    }

    public void setOdometer(Double odometer) {
        this.odometer = odometer;
    }

    /**
     * Also reached as TotalOdometer. It is a separate field from odometer, so setting one leaves
     * the other as it was.
     */
    public Double getHighResOdometer() {
        return highResOdometer;
    }

    public void setHighResOdometer(Double highResOdometer) {
        this.highResOdometer = highResOdometer;
    }

    public Double getTripOdometer() {
        return tripOdometer;
    }

    public void setTripOdometer(Double tripOdometer) {
        this.tripOdometer = tripOdometer;
    }

    public Double getEngineTotalHours() {
        return engineTotalHours;
    }

    public void setEngineTotalHours(Double engineTotalHours) {
        this.engineTotalHours = engineTotalHours;
    }

    /**
     * Five accessor pairs share this field: Speed, SpeedKph, SpeedKm and VehicleSpeedKph besides
     * this one. For example, setSpeedKph(88.5) followed by getSpeedKm() returns 88.5, and a later
     * setSpeed(null) clears it under every name.
     */
    public Double getVehicleSpeed() {
        return vehicleSpeed;
    }

    public void setVehicleSpeed(Double vehicleSpeed) {
        this.vehicleSpeed = vehicleSpeed;
    }

    public Double getEngineSpeedRpm() {
        return engineSpeedRpm;
    }

    public void setEngineSpeedRpm(Double engineSpeedRpm) {
        this.engineSpeedRpm = engineSpeedRpm;
    }

    public Double getThrottle() {
        return throttle;
    }

    public void setThrottle(Double throttle) {
        this.throttle = throttle;
    }

    public Double getFuelRate() {
        return fuelRate;
    }

    public void setFuelRate(Double fuelRate) {
        this.fuelRate = fuelRate;
    }

    public Double getFuelTotalUsed() {
        return fuelTotalUsed;
    }

    public void setFuelTotalUsed(Double fuelTotalUsed) {
        this.fuelTotalUsed = fuelTotalUsed;
    }

    public Double getFuelEconomy() {
        return fuelEconomy;
    }

    public void setFuelEconomy(Double fuelEconomy) {
        this.fuelEconomy = fuelEconomy;
    }

    public Integer getTransCurrentGear() {
        return transCurrentGear;
    }

    public void setTransCurrentGear(Integer transCurrentGear) {
        this.transCurrentGear = transCurrentGear;
    }

    public Double getEngineCoolantTemp() {
        return engineCoolantTemp;
    }

    public void setEngineCoolantTemp(Double engineCoolantTemp) {
        this.engineCoolantTemp = engineCoolantTemp;
    }

    public Double getEngineOilPressure() {
        return engineOilPressure;
    }

    public void setEngineOilPressure(Double engineOilPressure) {
        this.engineOilPressure = engineOilPressure;
    }

    public Double getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(Double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    /**
     * Returns the stored Boolean unchanged, null when unknown; isIgnitionOn gives the null-safe
     * primitive answer.
     */
    public Boolean getIgnition() {
        return ignition;
    }

    public void setIgnition(Boolean ignition) {
        this.ignition = ignition;
    }

    public Boolean getPtoStatus() {
        return ptoStatus;
    }

    public void setPtoStatus(Boolean ptoStatus) {
        this.ptoStatus = ptoStatus;
    }

    public Boolean getSeatBelt() {
        return seatBelt;
    }

    public void setSeatBelt(Boolean seatBelt) {
        this.seatBelt = seatBelt;
    }

    public Integer getParkingBrake() {
        return parkingBrake;
    }

    public void setParkingBrake(Integer parkingBrake) {
        this.parkingBrake = parkingBrake;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Double getHeading() {
        return heading;
    }

    public void setHeading(Double heading) {
        this.heading = heading;
    }

    public Double getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(Double fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public Double getPercentLoad() {
        return percentLoad;
    }

    public void setPercentLoad(Double percentLoad) {
        this.percentLoad = percentLoad;
    }

    public Double getAmbientTemp() {
        return ambientTemp;
    }

    public void setAmbientTemp(Double ambientTemp) {
        this.ambientTemp = ambientTemp;
    }

    public Double getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Double getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Double signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Double getDistanceTraveled() {
        return distanceTraveled;
    }

    public void setDistanceTraveled(Double distanceTraveled) {
        this.distanceTraveled = distanceTraveled;
    }

    public Double getTargetSpeed() {
        return targetSpeed;
    }

    public void setTargetSpeed(Double targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    public Double getGeneratedSpeed() {
        return generatedSpeed;
    }

    public void setGeneratedSpeed(Double generatedSpeed) {
        this.generatedSpeed = generatedSpeed;
    }

    public Integer getDoorStatus() {
        return doorStatus;
    }

    public void setDoorStatus(Integer doorStatus) {
        this.doorStatus = doorStatus;
    }

    public Integer getDiagnosticCode() {
        return diagnosticCode;
    }

    public void setDiagnosticCode(Integer diagnosticCode) {
        this.diagnosticCode = diagnosticCode;
    }

    public Boolean getDataLinkConnected() {
        return dataLinkConnected;
    }

    public void setDataLinkConnected(Boolean dataLinkConnected) {
        this.dataLinkConnected = dataLinkConnected;
    }

    public DateTime getOdometerTimestamp() {
        return odometerTimestamp;
    }

    public void setOdometerTimestamp(DateTime odometerTimestamp) {
        this.odometerTimestamp = odometerTimestamp;
    }

    public DateTime getEngineHoursTimestamp() {
        return engineHoursTimestamp;
    }

    public void setEngineHoursTimestamp(DateTime engineHoursTimestamp) {
        this.engineHoursTimestamp = engineHoursTimestamp;
    }

    public DateTime getSpeedTimestamp() {
        return speedTimestamp;
    }

    public void setSpeedTimestamp(DateTime speedTimestamp) {
        this.speedTimestamp = speedTimestamp;
    }

    public DateTime getEngineRpmTimestamp() {
        return engineRpmTimestamp;
    }

    public void setEngineRpmTimestamp(DateTime engineRpmTimestamp) {
        this.engineRpmTimestamp = engineRpmTimestamp;
    }

    public DateTime getLocationTimestamp() {
        return locationTimestamp;
    }

    public void setLocationTimestamp(DateTime locationTimestamp) {
        this.locationTimestamp = locationTimestamp;
    }

    public DateTime getFuelFlowTime() {
        return fuelFlowTime;
    }

    public void setFuelFlowTime(DateTime fuelFlowTime) {
        this.fuelFlowTime = fuelFlowTime;
    }

    public DateTime getBatteryLevelTime() {
        return batteryLevelTime;
    }

    public void setBatteryLevelTime(DateTime batteryLevelTime) {
        this.batteryLevelTime = batteryLevelTime;
    }

    public DateTime getSignalTime() {
        return signalTime;
    }

    public void setSignalTime(DateTime signalTime) {
        this.signalTime = signalTime;
    }

    public DateTime getTargetSpeedTime() {
        return targetSpeedTime;
    }

    public void setTargetSpeedTime(DateTime targetSpeedTime) {
        this.targetSpeedTime = targetSpeedTime;
    }

    public DateTime getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public void setReceivedTimestamp(DateTime receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    // the same readings under the names that the device readers and screens use

    public Double getOdometerKm() {
        return odometer;
    }

    public void setOdometerKm(Double odometerKm) {
        this.odometer = odometerKm;
    }

    public Double getTotalOdometer() {
        return highResOdometer;
    }

    public void setTotalOdometer(Double totalOdometer) {
        this.highResOdometer = totalOdometer;
    }

    public Double getTripDistance() {
        return tripOdometer;
    }

    public void setTripDistance(Double tripDistance) {
        this.tripOdometer = tripDistance;
    }

    public Double getEngineHours() {
        return engineTotalHours;
    }

    public void setEngineHours(Double engineHours) {
        this.engineTotalHours = engineHours;
    }

    public Double getSpeed() {
        return vehicleSpeed;
    }

    public void setSpeed(Double speed) {
        this.vehicleSpeed = speed;
    }

    public Double getSpeedKph() {
        return vehicleSpeed;
    }

    public void setSpeedKph(Double speedKph) {
        this.vehicleSpeed = speedKph;
    }

    public Double getSpeedKm() {
        return vehicleSpeed;
    }

    public void setSpeedKm(Double speedKm) {
        this.vehicleSpeed = speedKm;
    }

    public Double getVehicleSpeedKph() {
        return vehicleSpeed;
    }

    public void setVehicleSpeedKph(Double vehicleSpeedKph) {
        this.vehicleSpeed = vehicleSpeedKph;
    }

    /**
     * EngineRpm and Rpm both reach engineSpeedRpm, and that reading's time is engineRpmTimestamp,
     * which RpmTimestamp also reaches.
     */
    public Double getEngineRpm() {
        return engineSpeedRpm;
    }

    public void setEngineRpm(Double engineRpm) {
        this.engineSpeedRpm = engineRpm;
    }

    public Double getRpm() {
        return engineSpeedRpm;
    }

    public void setRpm(Double rpm) {
        this.engineSpeedRpm = rpm;
    }

    /**
     * Reaches fuelRate. FuelUsage and FuelUsed both reach fuelTotalUsed, which is a separate
     * field, so a rate and a total never overwrite each other.
     */
    public Double getFuelFlow() {
        return fuelRate;
    }

    public void setFuelFlow(Double fuelFlow) {
        this.fuelRate = fuelFlow;
    }

    public Double getFuelUsage() {
        return fuelTotalUsed;
    }

    public void setFuelUsage(Double fuelUsage) {
        this.fuelTotalUsed = fuelUsage;
    }

    public Double getFuelUsed() {
        return fuelTotalUsed;
    }

    public void setFuelUsed(Double fuelUsed) {
        this.fuelTotalUsed = fuelUsed;
    }

    /**
     * TransGear and GearSelection both reach transCurrentGear; firstGearEngaged further down is a
     * separate field that none of these aliases touch.
     */
    public Integer getTransGear() {
        return transCurrentGear;
    }

    public void setTransGear(Integer transGear) {
        this.transCurrentGear = transGear;
    }

    public Integer getGearSelection() {
        return transCurrentGear;
    }

    public void setGearSelection(Integer gearSelection) {
        this.transCurrentGear = gearSelection;
    }

    public Double getEngineTemp() {
        return engineCoolantTemp;
    }

    public void setEngineTemp(Double engineTemp) {
        this.engineCoolantTemp = engineTemp;
    }

    /**
     * Autoboxes the primitive, so after this call ignition is never null and isIgnitionOn returns
     * exactly keyOn. No getter exists under this name; read the value back through getIgnition or
     * isIgnitionOn.
     */
    public void setKeyOn(boolean keyOn) {
        this.ignition = keyOn;
    }

    /**
     * Reads assetId, not a field of its own: setDriverId(7L) followed by getAssetId() returns 7,
     * and setAssetId changes what this returns.
     */
    public Long getDriverId() {
        return assetId;
    }

    public void setDriverId(Long driverId) {
        this.assetId = driverId;
    }

    /**
     * Reads driverHistoryId; setEventId writes that same field.
     */
    public Long getEventId() {
        return driverHistoryId;
    }

    public void setEventId(Long eventId) {
        this.driverHistoryId = eventId;
    }

    /**
     * ManagerName, SourceName and DeviceName all share manager with getManager and setManager, so
     * whichever of the four setters ran last decides what all four getters return.
     */
    public String getManagerName() {
        return manager;
    }

    public void setManagerName(String managerName) {
        this.manager = managerName;
    }

    public String getSourceName() {
        return manager;
    }

    public void setSourceName(String sourceName) {
        this.manager = sourceName;
    }

    public String getDeviceName() {
        return manager;
    }

    public void setDeviceName(String deviceName) {
        this.manager = deviceName;
    }

    public String getSourceType() {
        return deviceType;
    }

    public void setSourceType(String sourceType) {
        this.deviceType = sourceType;
    }

    /**
     * Returns firmwareVersion; setVersion writes it.
     */
    public String getVersion() {
        return firmwareVersion;
    }

    public void setVersion(String version) {
        this.firmwareVersion = version;
    }

    public DateTime getOdometerKmTimestamp() {
        return odometerTimestamp;
    }

    public void setOdometerKmTimestamp(DateTime odometerKmTimestamp) {
        this.odometerTimestamp = odometerKmTimestamp;
    }

    public DateTime getOdometerTime() {
        return odometerTimestamp;
    }

    public void setOdometerTime(DateTime odometerTime) {
        this.odometerTimestamp = odometerTime;
    }

    public DateTime getEngineTotalHoursTimestamp() {
        return engineHoursTimestamp;
    }

    public void setEngineTotalHoursTimestamp(DateTime engineTotalHoursTimestamp) {
        this.engineHoursTimestamp = engineTotalHoursTimestamp;
    }

    public DateTime getVehicleSpeedKphTimestamp() {
        return speedTimestamp;
    }

    public void setVehicleSpeedKphTimestamp(DateTime vehicleSpeedKphTimestamp) {
        this.speedTimestamp = vehicleSpeedKphTimestamp;
    }

    public DateTime getVehicleSpeedTimestamp() {
        return speedTimestamp;
    }

    public void setVehicleSpeedTimestamp(DateTime vehicleSpeedTimestamp) {
        this.speedTimestamp = vehicleSpeedTimestamp;
    }

    public DateTime getSpeedTime() {
        return speedTimestamp;
    }

    public void setSpeedTime(DateTime speedTime) {
        this.speedTimestamp = speedTime;
    }

    public DateTime getRpmTimestamp() {
        return engineRpmTimestamp;
    }

    public void setRpmTimestamp(DateTime rpmTimestamp) {
        this.engineRpmTimestamp = rpmTimestamp;
    }

    public DateTime getGpsTime() {
        return locationTimestamp;
    }

    public void setGpsTime(DateTime gpsTime) {
        this.locationTimestamp = gpsTime;
    }

    /**
     * Null counts as off: the null check runs first, so ignition is never unboxed while null, and
     * a stored Boolean.FALSE also gives false.
     */
    public boolean isIgnitionOn() {
        return ignition != null && ignition;
    }

    /** A set parking brake is stored as 1, a released one as 0. */
    public void setBrakeApplied(boolean brakeApplied) {
        this.parkingBrake = brakeApplied ? 1 : 0;
    }

    public long getLastSyncMillis() {
        return userId;
    }

    public void setLastSyncMillis(long userId) {
        this.userId = userId;
    }

    public DateTime getStartTime() {
        return timestamp;
    }

    /** The value that a location fact records from the bus: the odometer in km. */
    public Double getFactValue() {
        // Boxed: null when no odometer was set on this sample.
        return odometer;
    }

    /**
     * Extra key/value pairs outside the typed readings. The field is final and is changed only
     * through putField and setFields, so the map object never changes and a view from getFields
     * stays tied to it.
     */
    private final HashMap<String, String> fields = new HashMap<>();

    @Override
    public IFields putField(String key, String value) {
        // A repeated key replaces the earlier value, as HashMap.put does; returning this lets
        // calls be chained.
        fields.put(key, value);
        return this;
    }

    @Override
    public Map<String, String> getFields() {
        // Collections.unmodifiableMap wraps rather than copies, so the returned map rejects writes
        // but shows later putField and setFields changes.
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Clears first, so the map ends up holding exactly the given entries rather than a merge with
     * the old ones; a null map leaves it empty.
     */
    public void setFields(Map<String, String> map) {
        fields.clear();
        if (map != null) fields.putAll(map);
    }

    /** A deep copy, so that later readings written into this sample leave the copy as it was. */
    public VbusData copy() {
        try {
            // Serializes the whole object graph into memory and reads it straight back, so the
            // result is a new VbusData with its own fields map, and a putField on either object
            // leaves the other unchanged.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            // Closing before toByteArray flushes whatever ObjectOutputStream still holds in its
            // buffer, so the byte array is complete when it is read back.
            out.close();
            return (VbusData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Any serialization failure, including a field value whose class is not Serializable,
            // is rethrown as an unchecked IllegalStateException with the cause attached, so copy()
            // declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    // Device readings that the ValdeLin CMF and Astus readers report (added for the "devices" part).

    private Integer firstGearEngaged;
    /**
     * These readings have no alias accessors and no reading keys above. Each stays null until a
     * reader sets it, and copy() carries them like the other fields.
     */
    private Double idleFuelUsed;
    private Double idleHours;
    private Double ptoHours;
    /**
     * Time of the heading reading, separate from locationTimestamp and from the sample's
     * timestamp.
     */
    private DateTime headingTimestamp;

    public Integer getFirstGearEngaged() {
        return firstGearEngaged;
    }

    public void setFirstGearEngaged(Integer firstGearEngaged) {
        this.firstGearEngaged = firstGearEngaged;
    }

    public Double getIdleFuelUsed() {
        return idleFuelUsed;
    }

    public void setIdleFuelUsed(Double idleFuelUsed) {
        this.idleFuelUsed = idleFuelUsed;
    }

    public Double getIdleHours() {
        return idleHours;
    }

    public void setIdleHours(Double idleHours) {
        this.idleHours = idleHours;
    }

    public Double getPtoHours() {
        return ptoHours;
    }

    public void setPtoHours(Double ptoHours) {
        this.ptoHours = ptoHours;
    }

    public DateTime getHeadingTimestamp() {
        return headingTimestamp;
    }

    public void setHeadingTimestamp(DateTime headingTimestamp) {
        this.headingTimestamp = headingTimestamp;
    }

    /**
     * Holder whose getters return the key constants above. Several return the same key under two
     * names, as getVbusEngRpm and getEngineRpmName both give VBUS_ENG_RPM.
     */
    public static final class Companion {
        /**
         * Private, so the static Companion field of VbusData is the only instance.
         */
        private Companion() {
        }

        public String getVbusVin() {
            return VBUS_VIN;
        }

        public String getVbusVehicleSpeedKph() {
            return VBUS_VEHICLE_SPEED_KPH;
        }

        public String getVbusEngRpm() {
            return VBUS_ENG_RPM;
        }

        public String getVbusEngCoolantTemp() {
            return VBUS_ENG_COOLANT_TEMP;
        }

        public String getVbusEngTotalHours() {
            return VBUS_ENG_TOTAL_HOURS;
        }

        public String getVbusFuelLevel() {
            return VBUS_FUEL_LEVEL;
        }

        public String getVbusFuelEconomy() {
            return VBUS_FUEL_ECONOMY;
        }

        public String getVbusHiResOdometer() {
            return VBUS_HI_RES_ODOMETER;
        }

        public String getVbusOdometerKm() {
            return VBUS_ODOMETER_KM;
        }

        /**
         * From here on the getters return the same keys under shorter names: getSpeedName matches
         * getVbusVehicleSpeedKph, and getDistanceName matches getVbusOdometerKm.
         */
        public String getSpeedName() {
            return VBUS_VEHICLE_SPEED_KPH;
        }

        public String getEngineRpmName() {
            return VBUS_ENG_RPM;
        }

        public String getEngineHoursName() {
            return VBUS_ENG_TOTAL_HOURS;
        }

        public String getVinName() {
            return VBUS_VIN;
        }

        public String getDistanceName() {
            return VBUS_ODOMETER_KM;
        }

        /**
         * The only getter here that returns the field key for location facts rather than a device
         * reading key.
         */
        public String getFactValueKey() {
            return FACT_VALUE_KEY;
        }
    }
}
