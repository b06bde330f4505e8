package com.solnonia.model;

import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Asset model that also exposes ELD connection and field-map access through the interfaces it
 * extends. Being Serializable, every field an implementation adds must be serializable too.
 */
public interface IAsset extends IEldConn, IFields, IModel, Serializable {

    long[] getRecordIds();

    /** The equipment's display name. */
    String getDescription();

    /** When the equipment was deleted (null while it is in use); the model keeps it as getCreatedAt. */
    default DateTime getDeletedDate() {
        return getCreatedAt();
    }

    String getName();

    boolean isActive();

    boolean isRetired();

    List<Long> getGroupIds();

    Long getOwnerId();

    String getVin();

    @Deprecated
    String getLegacyName();

    @Deprecated
    String getLegacyCode();

    String getFormattedValue(String value);

    String getSerial();

    IAssetGroup getAssetGroup();

    @Deprecated
    long getAssetGroupId();

    DateTime getCreatedAt();

    String getMake();

    /**
     * Setters here return IAsset so calls can be chained on one object; only the getters return
     * plain values.
     */
    IAsset setAssetType(AssetType assetType);


    IAsset setMileage(double mileage);

    double getMileage();

    String getModel();

    IAsset setRetired(boolean retired);

    AssetType getAssetType();

    GpsSource getGpsSource();

    IftaState getIftaState();

    RegulationMode getRegulationMode();

    IAsset setVin(String vin);

    IAsset setName(String name);

    IAsset setSerial(String serial);

    IAsset setGroupIds(List<Long> groupIds);

    IAsset setGpsSource(GpsSource gpsSource);

    IAsset setAttributes(Map<String, String> attributes);

    IAsset setIftaState(IftaState iftaState);

    IAsset setRegulationMode(RegulationMode mode);

    IAsset setTimestamp(DateTime dateTime);

    IAsset setActive(boolean active);

    IAsset setRecordIds(long[] recordIds);

    long getLegacyId();

    String getLabel();

    String getCode();

    /** The visibility sets the asset belongs to: its record ids. */
    default long[] getVisibilitySetIds() {
        return getRecordIds();
    }

    /** The DVIR forms of the asset: its group ids. */
    default List<Long> getFormIds() {
        return getGroupIds();
    }

    IAsset setFormIds(List<Long> formIds);

    // The asset's ELD device settings, kept in its field map under the keys the ELD configuration
    // uses (Asset reads the same keys); the names the vehicle-bus code uses.

    default String getEldField(String key) {
        java.util.Map<String, String> fields = getFields();
        String value = fields == null ? null : fields.get(key);
        return value == null ? "" : value;
    }

    /** The Bluetooth / Wi-Fi Direct MAC address of the vehicle's ELD device. */
    default String getMacAddress() {
        return getEldField("__eld_mac_address");
    }

    default String getDeviceAddress() {
        return getMacAddress();
    }

    default String getEldMacAddress() {
        return getMacAddress();
    }

    default IAsset setDeviceAddress(String macAddress) {
        setField("__eld_mac_address", macAddress);
        return this;
    }

    default IAsset setDeviceName(String deviceName) {
        setField("__eld_device_name", deviceName);
        return this;
    }

    /** Wi-Fi Direct pairing: push button or PIN. */
    default IAsset setPairingMode(String pairingMode) {
        setField("__eld_connection_type", pairingMode);
        return this;
    }

    default String getPin() {
        return getEldField("__eld_pin");
    }

    default IAsset setPin(String pin) {
        setField("__eld_pin", pin);
        return this;
    }

    /** The vehicle's ELD device type (an EldDeviceType2 name), kept under the ELD device key. */
    default String getEldDevice() {
        return getEldField("__eld_device");
    }

    default String getEldDeviceValue() {
        return getEldDevice();
    }

    default String getVbusDeviceName() {
        return getEldDevice();
    }

    default IAsset setVbusDeviceName(String deviceType) {
        setField("__eld_device", deviceType);
        return this;
    }

    /** Digi WVA (Wi-Fi Direct) set-up read from its QR code: device address, admin password, QR data. */
    default IAsset setDeviceId(String deviceId) {
        return setDeviceAddress(deviceId);
    }

    default String getAdminPassword() {
        return getEldField("__eld_password");
    }

    default IAsset setAdminPassword(String adminPassword) {
        setField("__eld_password", adminPassword);
        return this;
    }

    default IAsset setQrPayload(String qrPayload) {
        setField("__eld_qr_payload", qrPayload);
        return this;
    }

    default IAsset setQrExtra(String qrExtra) {
        setField("__eld_qr_extra", qrExtra);
        return this;
    }

    /*
     * The ELD device settings under the names the integration receivers use; Asset keeps each
     * under the IEldConn member named beside it.
     */

    /** The ELD device type name (IEldConn getConnectionId / disconnectAsset). */
    default String getVbusDevice() {
        return getConnectionId();
    }

    default IAsset setVbusDevice(String vbusDevice) {
        return disconnectAsset(vbusDevice);
    }

    /** IEldConn getConnectionState / connectAsset. */
    default String getDeviceConnectionType() {
        return getConnectionState();
    }

    default IAsset setDeviceConnectionType(String connectionType) {
        return connectAsset(connectionType);
    }

    /** IEldConn getTransportType / pairAsset. */
    default String getDeviceDescription() {
        return getTransportType();
    }

    default IAsset setDeviceDescription(String description) {
        return pairAsset(description);
    }

    /** IEldConn getEndpoint / renameAsset. */
    default String getDeviceMacAddress() {
        return getEndpoint();
    }

    default IAsset setDeviceMacAddress(String macAddress) {
        return renameAsset(macAddress);
    }

    /** IEldConn getLastError / unpairAsset. */
    default String getDeviceManufacturer() {
        return getLastError();
    }

    default IAsset setDeviceManufacturer(String manufacturer) {
        return unpairAsset(manufacturer);
    }

    /** IEldConn getSessionId (written through setDeviceName above). */
    default String getDeviceName() {
        return getSessionId();
    }

    /** IEldConn getEldModel / selectAsset. */
    default String getWifiApSsid() {
        return getEldModel();
    }

    default IAsset setWifiApSsid(String wifiApSsid) {
        return selectAsset(wifiApSsid);
    }

    /** IEldConn getEldFirmware / syncAsset. */
    default String getWifiSsid() {
        return getEldFirmware();
    }

    default IAsset setWifiSsid(String wifiSsid) {
        return syncAsset(wifiSsid);
    }

    /** The vehicle-bus code keys the asset's status rows by its created time. */
    default long getAssetId() {
        return getCreatedMillis();
    }

    /** The asset's "use GPS odometer" and manual engine-hours settings, which Asset exposes as isActive and isRetired. */
    default boolean isOdometerEstimated() {
        return isActive();
    }

    default boolean isEngineHoursEstimated() {
        return isRetired();
    }
}
