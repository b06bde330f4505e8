package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.EldConfigParam;
import com.solnonia.vtlib.model.impl.EldConfigParamEditor;
import com.solnonia.vtlib.model.impl.SpinnerEldConfigParamEditor;
import com.solnonia.vtlib.model.impl.TextEldConfigParamEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The kind of ELD / vehicle-bus device, which decides the connection and the reader used for it.
 * The stored device value and its display label map onto these through {@link EldDeviceType2}.
 */
public enum EldDeviceType {
    ASTUS,
    ATBS_INTERPRETER,
    ATLAS,
    ATRACK_AX7,
    ATRACK_AU7,
    ATRACK_AX9_J1939,
    ATRACK_AX9_OBD2,
    VALDELIN_LMU_4230BT,
    VALDELIN_LMU_4230BLE,
    VALDELIN_CMF_MDT,
    VALDELIN_SERIAL,
    DIGI_WVA,
    ELM325_J1708,
    ELM327_J1939,
    ELM327_J1939_GREEN,
    ELM327_OBD2,
    GEOMETRIS,
    GEOTAB,
    IOSIX,
    LYTX_SV2,
    MGNOBDBA,
    PACIFIC_TRACK,
    XIRGO,
    NONE,
    SIMULATOR;

    /**
     * The account property that holds this device type's ELD registration id: the shared
     * registration-id property name followed by the type's name, e.g.
     * "hos.eld.registration.id.geotab".
     */
    public String getAcctPropName(android.content.Context context) {
        return context.getString(com.solnonia.vtlib.R.string.account_prop_hos_eld_registration_id)
                + "." + name().toLowerCase(java.util.Locale.US);
    }

    /**
     * Editors for the asset's ELD settings that this kind of device is connected by, filled with
     * the asset's current values: the Bluetooth and BLE devices their MAC address, the Digi WVA
     * (Wi-Fi Direct) its MAC address, pairing mode and PIN, the Lytx SV2 the Wi-Fi network it
     * joins. Tablet, USB and simulated devices need none.
     */
    public List<EldConfigParamEditor> createConfigParamEditors(Context context, IAsset asset) {
        List<EldConfigParamEditor> editors = new ArrayList<>();
        switch (this) {
            case NONE:
            case SIMULATOR:
            case VALDELIN_CMF_MDT:
            case VALDELIN_SERIAL:
            case GEOTAB:
                break;
            case LYTX_SV2:
                editors.add(text(context, asset, EldConfigParam.getWifiSsid(), R.string.eld_param_wifi_ssid));
                break;
            case DIGI_WVA:
                editors.add(text(context, asset, EldConfigParam.getMacAddress(), R.string.eld_param_mac_address));
                editors.add(new SpinnerEldConfigParamEditor(context,
                        param(context, asset, EldConfigParam.getConnectionType(), R.string.eld_param_pairing_mode),
                        R.array.eld_param_pairing_modes));
                editors.add(text(context, asset, EldConfigParam.getPin(), R.string.eld_param_pin));
                break;
            default:
                editors.add(text(context, asset, EldConfigParam.getMacAddress(), R.string.eld_param_mac_address));
                break;
        }
        return editors;
    }

    private static EldConfigParam param(Context context, IAsset asset, String key, int labelRes) {
        return new EldConfigParam(key, context.getString(labelRes), asset.getEldField(key));
    }

    private static EldConfigParamEditor text(Context context, IAsset asset, String key, int labelRes) {
        return new TextEldConfigParamEditor(context, param(context, asset, key, labelRes));
    }
}
