/*
 * Answers a vehicle query with a result broadcast describing one asset: the one named by the
 * intent, or else the session's asset from getCoDriverAsset. A named asset must exist and have the
 * Vehicle type, with failures reported as 62 and 61; a missing current asset also reports 62. The
 * reply copies the asset's plate, state, name, VIN and device fields into extras and echoes the
 * caller's request code.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.util.AssetRepository;

class VehicleQueryReceiver extends AbstractReceiver {
    private final AssetRepository equipmentUtil;

    VehicleQueryReceiver(Context context, AssetRepository equipmentUtil, Intent intent) {
        super(context, intent);
        this.equipmentUtil = equipmentUtil;
    }

    public void handle() {
        IAsset vehicle;

        String vehicleName = getIntent().getStringExtra("HOS_VQ_VEHICLE_NAME");

        if (vehicleName != null) {
            // The name lookup is not limited to vehicles, so an asset of another type is found and
            // rejected with 61 rather than reported as unknown.
            vehicle = equipmentUtil.getAssetByName(vehicleName);

            if (vehicle == null) {
                sendFailure(62, "Unknown vehicle name");
                return;
            } else if (vehicle.getAssetType() != AssetType.Vehicle) {
                sendFailure(61, "Not a vehicle");
                return;
            }
        } else {
            // Without a name, the session's current asset comes from getCoDriverAsset.
            vehicle = equipmentUtil.getCoDriverAsset(getUserSession());

            if (vehicle == null) {
                sendFailure(62, "No current vehicle selected");
                return;
            }
        }

        String licensePlate = vehicle.getCode();
        IftaState licensePlateState = vehicle.getIftaState();
        String vehicleNumber = vehicle.getDescription();
        String vin = vehicle.getSerial();
        String vbusDevice = vehicle.getVbusDevice();
        String deviceConnectionType = vehicle.getDeviceConnectionType();
        String deviceDescription = vehicle.getDeviceDescription();
        String deviceMacAddress = vehicle.getDeviceMacAddress();
        String deviceManufacturer = vehicle.getDeviceManufacturer();
        String deviceName = vehicle.getDeviceName();
        String deviceWifiApSsid = vehicle.getWifiApSsid();
        String deviceWifiSsid = vehicle.getWifiSsid();

        // The reply action is the request action with "_RESULT" appended. REQUEST_CODE is echoed,
        // or -1 when the request had none, so callers can pair replies with requests.
        Intent result = new Intent(getIntent().getAction().concat("_RESULT"));
        result.putExtra("RESULT_CODE", Activity.RESULT_OK);
        result.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        result.putExtra("HOS_EXTRA_VQ_LICENSE_PLATE", licensePlate);
        // A vehicle without a state sends an empty string instead of null; the other string extras
        // are sent exactly as the asset's getters return them.
        result.putExtra("HOS_EXTRA_VQ_LICENSE_PLATE_STATE", licensePlateState == null ? "" : licensePlateState.name());
        result.putExtra("HOS_EXTRA_VQ_VEHICLE_NAME", vehicleNumber);
        result.putExtra("HOS_EXTRA_VQ_VIN", vin);
        result.putExtra("HOS_EXTRA_VQ_VBUS_DEVICE", vbusDevice);
        result.putExtra("HOS_EXTRA_VQ_DEVICE_CONNECTION_TYPE", deviceConnectionType);
        result.putExtra("HOS_EXTRA_VQ_DEVICE_DESCRIPTION", deviceDescription);
        result.putExtra("HOS_EXTRA_VQ_DEVICE_MAC_ADDRESS", deviceMacAddress);
        result.putExtra("HOS_EXTRA_VQ_DEVICE_MANUFACTURER", deviceManufacturer);
        result.putExtra("HOS_EXTRA_VQ_DEVICE_NAME", deviceName);
        result.putExtra("HOS_EXTRA_VQ_DEVICE_WIFI_AP_SSID", deviceWifiApSsid);
        result.putExtra("HOS_EXTRA_VQ_DEVICE_WIFI_SSID", deviceWifiSsid);

        getContext().sendBroadcast(result);
    }
}
