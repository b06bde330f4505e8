/*
 * Lets a fleet or asset admin edit a vehicle asset named by the intent. It applies only the extras
 * that are non-empty and then saves the asset. Checks run in order: permission (2), missing name
 * and unknown name (both 62), wrong asset type (61), then an invalid VIN (60) while fields are
 * applied. A save that reports updated rows requests an asset sync and replies with success;
 * otherwise it replies with 63.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.UserPermissions;
import com.solnonia.vtlib.util.VinValidator;

class VehicleUpdateReceiver extends AbstractReceiver {
    private final AssetRepository equipmentUtil;
    private final SyncRequestManager syncHelper;
    private final UserPermissions userUtils;

    VehicleUpdateReceiver(Context context, Intent intent, AssetRepository equipmentUtil, SyncRequestManager syncHelper,
                          UserPermissions userUtils) {
        super(context, intent);
        this.equipmentUtil = equipmentUtil;
        this.syncHelper = syncHelper;
        this.userUtils = userUtils;
    }

    @Override
    public void handle() {
        // Permission is checked before the intent is read, so an unauthorized caller gets code 2
        // whatever its extras hold.
        if (!userUtils.isFleetOrAssetAdmin(getUserPreferenceUtil().getUserId())) {
            sendFailure(2, "You are not authorized to edit vehicles");
            return;
        }

        String oldVehicle = getIntent().getStringExtra("HOS_VU_VEHICLE_NAME");
        if (oldVehicle == null) {
            sendFailure(62, "vehicle name is null");
            return;
        }
        // The name is looked up across all asset types, and the type is checked afterwards.
        IAsset vehicle = equipmentUtil.getAssetByName(oldVehicle);

        if (vehicle == null) {
            sendFailure(62, "Unknown vehicle name");
            return;
        } else if (vehicle.getAssetType() != AssetType.Vehicle) {
            sendFailure(61, "Not a vehicle");
            return;
        }

        String licensePlate = getIntent().getStringExtra("HOS_VU_LICENSE_PLATE");
        String licensePlateState = getIntent().getStringExtra("HOS_VU_LICENSE_PLATE_STATE");
        String vin = getIntent().getStringExtra("HOS_VU_VIN");
        String vbusDevice = getIntent().getStringExtra("HOS_VU_VBUS_DEVICE");
        String deviceConnectionType = getIntent().getStringExtra("HOS_VU_DEVICE_CONNECTION_TYPE");
        String deviceDescription = getIntent().getStringExtra("HOS_VU_DEVICE_DESCRIPTION");
        String deviceMacAddress = getIntent().getStringExtra("HOS_VU_DEVICE_MAC_ADDRESS");
        String deviceManufacturer = getIntent().getStringExtra("HOS_VU_DEVICE_MANUFACTURER");
        String deviceName = getIntent().getStringExtra("HOS_VU_DEVICE_NAME");
        String deviceWifiApSsid = getIntent().getStringExtra("HOS_VU_DEVICE_WIFI_AP_SSID");
        String deviceWifiSsid = getIntent().getStringExtra("HOS_VU_DEVICE_WIFI_SSID");

        // Each field changes only when its extra is non-empty, so an absent or empty extra leaves
        // the stored value as it is and no field can be cleared this way; the plate value is
        // passed to setName.
        if (!TextUtils.isEmpty(licensePlate)) {
            vehicle.setName(licensePlate);
        }
        if (!TextUtils.isEmpty(licensePlateState)) {
            // The state string is parsed with null passed as the fallback value.
            vehicle.setIftaState(EnumParser.parseEnum(IftaState.class, licensePlateState, null));
        }
        if (!TextUtils.isEmpty(vin)) {
            // An invalid VIN stops the update with 60 after the plate and state may already have
            // been set on the in-memory asset; saveAsset is not reached, so those changes are not
            // saved here.
            if (VinValidator.INSTANCE.isValidVin(vin)) {
                vehicle.setVin(vin);
            } else {
                sendFailure(60, "Cannot set invalid vin");
                return;
            }
        }
        if (!TextUtils.isEmpty(vbusDevice)) {
            vehicle.setVbusDevice(vbusDevice);
        }
        if (!TextUtils.isEmpty(deviceConnectionType)) {
            vehicle.setDeviceConnectionType(deviceConnectionType);
        }
        if (!TextUtils.isEmpty(deviceDescription)) {
            vehicle.setDeviceDescription(deviceDescription);
        }
        if (!TextUtils.isEmpty(deviceMacAddress)) {
            vehicle.setDeviceMacAddress(deviceMacAddress);
        }
        if (!TextUtils.isEmpty(deviceManufacturer)) {
            vehicle.setDeviceManufacturer(deviceManufacturer);
        }
        if (!TextUtils.isEmpty(deviceName)) {
            vehicle.setDeviceName(deviceName);
        }
        if (!TextUtils.isEmpty(deviceWifiApSsid)) {
            vehicle.setWifiApSsid(deviceWifiApSsid);
        }
        if (!TextUtils.isEmpty(deviceWifiSsid)) {
            vehicle.setWifiSsid(deviceWifiSsid);
        }

        // The returned row count decides the reply: more than zero requests an incremental asset
        // sync and succeeds, and anything else reports 63.
        long updatedRows = equipmentUtil.saveAsset(vehicle);
        if (updatedRows > 0) {
            syncHelper.requestAssetSync(RequestType.INCREMENTAL_SYNC, getUserSession());
            sendSuccess();
        } else {
            sendFailure(63, "Vehicle update failed");
        }
    }
}
