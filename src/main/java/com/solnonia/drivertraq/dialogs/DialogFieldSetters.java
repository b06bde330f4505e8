/*
 * Static setters that each write one value into a field of the given SwitchEquipmentDialog, so
 * outside code can supply its helpers, content resolver and preferences. Several setter names
 * differ from the field they fill: setSyncAdapter fills assetStatusUtil, setStringUtils fills
 * appUtils, setLogUtils fills driverDailyUtil, setSystemUtils fills equipmentUtil and
 * setSessionUtils fills userUtils. No setter checks for null, and the setters can be called in any
 * order.
 */
package com.solnonia.drivertraq.dialogs;

import android.content.ContentResolver;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.UserPermissions;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

// Injects dependencies into the fields of SwitchEquipmentDialog
public final class DialogFieldSetters {

    public static final void setSyncAdapter(SwitchEquipmentDialog $receiver, AssetStatusSync value) {
        $receiver.assetStatusUtil = value;
    }

    public static final void setStringUtils(SwitchEquipmentDialog $receiver, DeviceSessionHelper value) {
        $receiver.appUtils = value;
    }

    public static final void setContentResolver(SwitchEquipmentDialog $receiver, ContentResolver value) {
        $receiver.contentResolver = value;
    }

    public static final void setDevicePrefs(SwitchEquipmentDialog $receiver, AppPreferences value) {
        $receiver.devicePrefs = value;
    }

    public static final void setLogUtils(SwitchEquipmentDialog $receiver, DailyLogManager value) {
        $receiver.driverDailyUtil = value;
    }

    public static final void setSystemUtils(SwitchEquipmentDialog $receiver, AssetRepository value) {
        $receiver.equipmentUtil = value;
    }

    public static final void setSyncHelper(SwitchEquipmentDialog $receiver, SyncRequestManager value) {
        $receiver.syncHelper = value;
    }

    public static final void setSessionUtils(SwitchEquipmentDialog $receiver, UserPermissions value) {
        $receiver.userUtils = value;
    }

}
