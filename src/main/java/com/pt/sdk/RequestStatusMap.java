/*
 * Maps each request frame type's string value to the value of the status type that answers it,
 * filled once in a static block. The map is wrapped read-only, so a put at runtime throws
 * UnsupportedOperationException.
 */
package com.pt.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The status frame type that answers each request frame type, e.g. RIF is answered by SIF.
 */
public final class RequestStatusMap {

    /**
     * Keys and values are the types' value() strings, not the enum constants, so a lookup needs
     * the frame's type string.
     */
    public static final Map<String, String> REQ_STATUS_MAP;

    static {
        Map<String, String> m = new HashMap<>();
        m.put(BaseRequest.Type.DIAGS_START.value(), BaseStatus.Type.DIAGS_START.value());
        m.put(BaseRequest.Type.DIAGS_DUMP.value(), BaseStatus.Type.DIAG_DUMP.value());
        m.put(BaseRequest.Type.GET_DEV_INFO.value(), BaseStatus.Type.SIF.value());
        m.put(BaseRequest.Type.EVENT.value(), BaseStatus.Type.SEV.value());
        m.put(BaseRequest.Type.GET_DEVICE.value(), BaseStatus.Type.DEVICE_ANS.value());
        m.put(BaseRequest.Type.SET_SYS_VAR.value(), BaseStatus.Type.SET_SYS_VAR.value());
        m.put(BaseRequest.Type.GET_SYS_VAR.value(), BaseStatus.Type.GET_SYS_VAR.value());
        m.put(BaseRequest.Type.FT_END.value(), BaseStatus.Type.FT_END.value());
        m.put(BaseRequest.Type.FT_START.value(), BaseStatus.Type.FT_START.value());
        REQ_STATUS_MAP = Collections.unmodifiableMap(m);
    }

    private RequestStatusMap() {
    }
}
