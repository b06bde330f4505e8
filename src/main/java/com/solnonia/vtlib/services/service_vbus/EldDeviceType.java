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
}
