/*
 * Holds one asset record for IAsset: plain fields plus a string map of custom and ELD settings.
 * Most IAsset methods forward to Asset's own final setters, which store one value and return this
 * so calls chain. Several IAsset names read or write a field under a different name, so the
 * comments below say which getter sees which setter. ELD connection settings are not fields: each
 * lives in the fields map under a key from EldConfigParam.Companion, and its getter turns a
 * missing value into "". The form-id list and the field map are created once and changed in place.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.solnonia.model.IAsset;
import com.solnonia.model.IAssetGroup;
import com.solnonia.model.IFields;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public final class Asset extends Model implements IAsset, Serializable {
    private final String TAG = Asset.class.getSimpleName();
    private IAssetGroup assetGroup;
    @Expose(serialize = false)
    private long assetImageId = -1;
    /**
     * Defaults until a setter runs: asset type User, GPS source EITHER_DEVICE, regulation mode
     * ELD, and "" for license plate and VIN, so getCode, getSerial and getVin start empty rather
     * than null.
     */
    private AssetType assetType = AssetType.User;
    private DateTime deletedAt;
    private String externalId;
    private String externalUrl;
    /**
     * Backs getFormattedValue and every ELD getter; a key holds at most one value, so putting a
     * key again replaces it, and the map itself is never swapped.
     */
    private final HashMap<String, String> fields = new HashMap<>();
    /**
     * Kept in insertion order with duplicates allowed; addFormId, addFormIds and setGroupIds
     * append, while setFormIds replaces the contents.
     */
    private final ArrayList<Long> formIds = new ArrayList<>();
    private GpsSource gpsSource = GpsSource.EITHER_DEVICE;
    /**
     * A boxed Long, so getOwnerId returns null until setHomeTerminalId stores a value.
     */
    private Long homeTerminalId;
    private String imageUrl;
    private String licensePlate = "";
    private IftaState licensePlateState;
    private String name;
    private double odometerOffsetKm;
    private RegulationMode regulationMode = RegulationMode.ELD;
    private boolean useGpsOdometer;
    private boolean useManualEngineHours;
    private String vin = "";
    private String videoUrl;
    /**
     * Null until set; the caller's array is stored and handed back as the same reference, so later
     * writes to it show through getRecordIds.
     */
    private long[] visibilitySetIds;

    /**
     * Merges rather than replaces: with fields {a=1, b=2}, setAttributes({b=3, c=4}) leaves {a=1,
     * b=3, c=4}.
     */
    @Override
    public IAsset setAttributes(Map<String, String> map) {
        return setFields(map);
    }

    @Override
    public IAssetGroup getAssetGroup() {
        return this.assetGroup;
    }

    /**
     * Also changes getAssetGroupId, which reads the new group's getUpdatedMillis.
     */
    public IAsset setAssetGroup(IAssetGroup assetGroup) {
        this.assetGroup = assetGroup;
        return this;
    }

    /**
     * Returns assetImageId, which stays -1 until setAssetImageId runs.
     */
    @Override
    public long getLegacyId() {
        return this.assetImageId;
    }

    public final Asset setAssetImageId(long assetImageId) {
        this.assetImageId = assetImageId;
        return this;
    }

    @Override
    public IAsset setAssetType(AssetType assetType) {
        this.assetType = assetType;
        return this;
    }

    @Override
    public AssetType getAssetType() {
        return this.assetType;
    }

    /**
     * Returns deletedAt, which setDeletedAt and setTimestamp write; null until one of them runs.
     */
    @Override
    public DateTime getCreatedAt() {
        return this.deletedAt;
    }

    public final Asset setDeletedAt(DateTime dateTime) {
        this.deletedAt = dateTime;
        return this;
    }

    /**
     * Writes odometerOffsetKm, which getMileage reads back.
     */
    @Override
    public IAsset setMileage(double odometerOffsetKm) {
        return setOdometerOffsetKm(odometerOffsetKm);
    }

    @Override
    public IAsset setGpsSource(GpsSource gpsSource) {
        return setGpsSource2(gpsSource);
    }

    @Override
    public IAsset setRegulationMode(RegulationMode regulationMode) {
        return setRegulationMode2(regulationMode);
    }

    /**
     * Writes licensePlate, which getCode reads; getName reads imageUrl instead, so a value passed
     * here does not come back from getName.
     */
    @Override
    public IAsset setName(String licensePlate) {
        return setLicensePlate(licensePlate);
    }

    /**
     * Appends through addFormIds: calling it twice with [1, 2] leaves [1, 2, 1, 2]; setFormIds is
     * the replacing form.
     */
    @Override
    public IAsset setGroupIds(List<Long> list) {
        return addFormIds(list);
    }

    @Override
    public IAsset setTimestamp(DateTime dateTime) {
        return setDeletedAt(dateTime);
    }

    @Override
    public IAsset setRecordIds(long[] visibilitySetIds) {
        return setVisibilitySetIds(visibilitySetIds);
    }

    /**
     * Writes into the fields map; the declared return type is IFields, but the object returned is
     * this Asset.
     */
    @Override
    public IFields putField(String name, String value) {
        return putField2(name, value);
    }

    /**
     * Writes name, which getDescription returns; getSerial reads vin instead.
     */
    @Override
    public IAsset setSerial(String name) {
        return setName2(name);
    }

    /**
     * Writes vin, which both getVin and getSerial return.
     */
    @Override
    public IAsset setVin(String vin) {
        return setVin2(vin);
    }

    /**
     * Stores its argument in the fields map under the connection-type key; getConnectionState
     * reads it back.
     */
    @Override
    public IAsset connectAsset(String eldConnectionType) {
        return setEldConnectionType(eldConnectionType);
    }

    /**
     * Stores under the device key, which getConnectionId reads.
     */
    @Override
    public IAsset disconnectAsset(String eldDevice) {
        return setEldDevice(eldDevice);
    }

    /**
     * Stores under the device-description key, which getTransportType reads.
     */
    @Override
    public IAsset pairAsset(String description) {
        return setEldDeviceDescription(description);
    }

    /**
     * Stores under the device-manufacturer key, which getLastError reads.
     */
    @Override
    public IAsset unpairAsset(String manufacturer) {
        return setEldDeviceManufacturer(manufacturer);
    }

    /**
     * Stores under the device-name key, which getSessionId reads.
     */
    @Override
    public IAsset findAsset(String eldDeviceName) {
        return setEldDeviceName(eldDeviceName);
    }

    /**
     * Stores under the MAC-address key, which getEndpoint reads.
     */
    @Override
    public IAsset renameAsset(String macAddress) {
        return setEldMacAddress(macAddress);
    }

    /**
     * Stores under the PIN key, which getEldSerial reads.
     */
    @Override
    public IAsset lookupAsset(String eldPin) {
        return setEldPin(eldPin);
    }

    /**
     * Stores under the password key, which getEldVersion reads.
     */
    @Override
    public IAsset removeAsset(String eldPassword) {
        return setEldPassword(eldPassword);
    }

    /**
     * Stores under the Wi-Fi SSID key, which getEldFirmware reads.
     */
    @Override
    public IAsset syncAsset(String wifiSsid) {
        return setEldWifiSsid(wifiSsid);
    }

    /**
     * Stores under the Wi-Fi AP password key; no getter in this class reads that key, so it comes
     * back only through getFormattedValue with the key.
     */
    @Override
    public IAsset updateAsset(String eldWifiApPassword) {
        return setEldWifiApPassword(eldWifiApPassword);
    }

    /**
     * Stores under the Wi-Fi AP SSID key, which getEldModel reads.
     */
    @Override
    public IAsset selectAsset(String eldWifiApSsid) {
        return setEldWifiApSsid(eldWifiApSsid);
    }

    /**
     * Returns externalId, which setExternalId writes.
     */
    @Override
    public String getLabel() {
        return this.externalId;
    }

    public final Asset setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    /**
     * Returns externalUrl, which setExternalUrl writes.
     */
    @Override
    public String getLegacyName() {
        return this.externalUrl;
    }

    public final Asset setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
        return this;
    }

    public final Asset addFormId(long formId) {
        this.formIds.add(formId);
        return this;
    }

    public final Asset addFormIds(List<Long> list) {
        this.formIds.addAll(list);
        return this;
    }

    /**
     * Returns the internal list itself rather than a copy, so changes made through it change this
     * asset's form ids.
     */
    @Override
    public List<Long> getGroupIds() {
        return this.formIds;
    }

    /**
     * Copies the ids into a new primitive array in list order, e.g. [5, 9] gives {5, 9}; an empty
     * list gives a zero-length array, and a null element throws NullPointerException at unboxing.
     */
    public final long[] getFormIdsArray() {
        long[] jArr = new long[this.formIds.size()];
        int i = 0;
        for (Long l : this.formIds) {
            jArr[i] = l.longValue();
            i = i + 1;
        }
        return jArr;
    }

    @Override
    public GpsSource getGpsSource() {
        return this.gpsSource;
    }

    public final Asset setGpsSource2(GpsSource gpsSource) {
        this.gpsSource = gpsSource;
        return this;
    }

    @Override
    public Long getOwnerId() {
        return this.homeTerminalId;
    }

    public final Asset setHomeTerminalId(Long homeTerminalId) {
        this.homeTerminalId = homeTerminalId;
        return this;
    }

    /**
     * Returns imageUrl, which only setImageUrl writes.
     */
    @Override
    public String getName() {
        return this.imageUrl;
    }

    public final Asset setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /**
     * Returns licensePlate, which setLicensePlate and setName write; "" by default.
     */
    @Override
    public String getCode() {
        return this.licensePlate;
    }

    public final Asset setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
        return this;
    }

    /**
     * Returns licensePlateState, which setIftaState writes; null until then.
     */
    @Override
    public IftaState getIftaState() {
        return this.licensePlateState;
    }

    @Override
    public IAsset setIftaState(IftaState iftaState) {
        this.licensePlateState = iftaState;
        return this;
    }

    /**
     * Returns name, which setName2 and setSerial write.
     */
    @Override
    public String getDescription() {
        return this.name;
    }

    public final Asset setName2(String name) {
        this.name = name;
        return this;
    }

    /**
     * Returns odometerOffsetKm, 0.0 until setMileage or setOdometerOffsetKm runs.
     */
    @Override
    public double getMileage() {
        return this.odometerOffsetKm;
    }

    public final Asset setOdometerOffsetKm(double odometerOffsetKm) {
        this.odometerOffsetKm = odometerOffsetKm;
        return this;
    }

    @Override
    public RegulationMode getRegulationMode() {
        return this.regulationMode;
    }

    public final Asset setRegulationMode2(RegulationMode regulationMode) {
        this.regulationMode = regulationMode;
        return this;
    }

    /**
     * Returns useGpsOdometer, which setActive writes; false by default.
     */
    @Override
    public boolean isActive() {
        return this.useGpsOdometer;
    }

    @Override
    public IAsset setActive(boolean useGpsOdometer) {
        this.useGpsOdometer = useGpsOdometer;
        return this;
    }

    /**
     * Returns useManualEngineHours, which setRetired writes; false by default.
     */
    @Override
    public boolean isRetired() {
        return this.useManualEngineHours;
    }

    @Override
    public IAsset setRetired(boolean useManualEngineHours) {
        this.useManualEngineHours = useManualEngineHours;
        return this;
    }

    /**
     * Returns videoUrl, which setVideoUrl writes.
     */
    @Override
    public String getLegacyCode() {
        return this.videoUrl;
    }

    public final Asset setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    /**
     * Returns vin, the same field getVin reads.
     */
    @Override
    public String getSerial() {
        return this.vin;
    }

    public final Asset setVin2(String vin) {
        this.vin = vin;
        return this;
    }

    /**
     * HashMap.get returns null both for a missing key and for a key stored with a null value.
     */
    @Override
    public String getFormattedValue(String key) {
        return this.fields.get(key);
    }

    /** The field's value (getFormattedValue), under the name the ELD getters below use. */
    public String formatValue(String key) {
        return getFormattedValue(key);
    }

    /**
     * A read-only view over the live map: later putField or setFields calls show through it, and
     * put on the view throws UnsupportedOperationException.
     */
    @Override
    public Map<String, String> getFields() {
        Map<String, String> unmodifiableMap = Collections.unmodifiableMap(this.fields);
        return unmodifiableMap;
    }

    /**
     * A null map makes putAll throw NullPointerException.
     */
    public final Asset setFields(Map<String, String> map) {
        this.fields.putAll(map);
        return this;
    }

    public final Asset putField2(String name, String value) {
        this.fields.put(name, value);
        return this;
    }

    @Override
    public long[] getRecordIds() {
        return this.visibilitySetIds;
    }

    public final Asset setVisibilitySetIds(long[] visibilitySetIds) {
        this.visibilitySetIds = visibilitySetIds;
        return this;
    }

    /**
     * The ELD getters share this shape: look up the key and turn null into "", so with no
     * connection type stored this returns "" and never null.
     */
    @Override
    public String getConnectionState() {
        String formatValue = formatValue(EldConfigParam.Companion.getConnectionType());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldConnectionType(String eldConnectionType) {
        return putField2(EldConfigParam.Companion.getConnectionType(), eldConnectionType);
    }

    @Override
    public String getConnectionId() {
        String formatValue = formatValue(EldConfigParam.Companion.getDevice());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldDevice(String eldDevice) {
        return putField2(EldConfigParam.Companion.getDevice(), eldDevice);
    }

    @Override
    public String getTransportType() {
        String formatValue = formatValue(EldConfigParam.Companion.getDeviceDescription());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldDeviceDescription(String description) {
        return putField2(EldConfigParam.Companion.getDeviceDescription(), description);
    }

    @Override
    public String getLastError() {
        String formatValue = formatValue(EldConfigParam.Companion.getDeviceManufacturer());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldDeviceManufacturer(String manufacturer) {
        return putField2(EldConfigParam.Companion.getDeviceManufacturer(), manufacturer);
    }

    @Override
    public String getSessionId() {
        String formatValue = formatValue(EldConfigParam.Companion.getDeviceName());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldDeviceName(String eldDeviceName) {
        return putField2(EldConfigParam.Companion.getDeviceName(), eldDeviceName);
    }

    @Override
    public String getEndpoint() {
        String formatValue = formatValue(EldConfigParam.Companion.getMacAddress());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldMacAddress(String macAddress) {
        return putField2(EldConfigParam.Companion.getMacAddress(), macAddress);
    }

    @Override
    public String getEldSerial() {
        String formatValue = formatValue(EldConfigParam.Companion.getPin());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldPin(String eldPin) {
        return putField2(EldConfigParam.Companion.getPin(), eldPin);
    }

    @Override
    public String getEldVersion() {
        String formatValue = formatValue(EldConfigParam.Companion.getPassword());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldPassword(String eldPassword) {
        return putField2(EldConfigParam.Companion.getPassword(), eldPassword);
    }

    @Override
    public String getEldFirmware() {
        String formatValue = formatValue(EldConfigParam.Companion.getWifiSsid());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldWifiSsid(String wifiSsid) {
        return putField2(EldConfigParam.Companion.getWifiSsid(), wifiSsid);
    }

    @Override
    public String getEldModel() {
        String formatValue = formatValue(EldConfigParam.Companion.getWifiApSsid());
        return formatValue == null ? "" : formatValue;
    }

    public final Asset setEldWifiApSsid(String eldWifiApSsid) {
        return putField2(EldConfigParam.Companion.getWifiApSsid(), eldWifiApSsid);
    }

    public final Asset setEldWifiApPassword(String eldWifiApPassword) {
        return putField2(EldConfigParam.Companion.getWifiApPassword(), eldWifiApPassword);
    }

    /** The vehicle's make, as the asset's custom field "make" holds it. */
    @Override
    public String getMake() {
        return getFormattedValue("make");
    }

    /** The vehicle's model, as the asset's custom field "model" holds it. */
    @Override
    public String getModel() {
        return getFormattedValue("model");
    }

    /**
     * Clears before copying, so passing the list that getGroupIds returns leaves the ids empty.
     */
    public final Asset setFormIds(List<Long> ids) {
        this.formIds.clear();
        this.formIds.addAll(ids);
        return this;
    }

    /** The server id of the asset's group. */
    @Override
    public long getAssetGroupId() {
        // Returns the group's getUpdatedMillis, or 0 when no group is set.
        return assetGroup != null ? assetGroup.getUpdatedMillis() : 0L;
    }

    /**
     * Reads the same vin field as getSerial.
     */
    @Override
    public String getVin() {
        return this.vin;
    }
}
