/*
 * Stand-in for the Digi WVA client library (wvalib): only the members the app calls. Bus and kind
 * of the fault codes, as they appear in the web-service paths (e.g. vehicle/dtc/can0_active).
 */
package com.digi.wva.async;

public final class FaultCodeCommon {

    public enum Bus {
        CAN0, CAN1, J1708;

        public String path() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    public enum FaultCodeType {
        ACTIVE, INACTIVE;

        public String path() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    private FaultCodeCommon() {
    }
}
