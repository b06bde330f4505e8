/*
 * Key, label and value for one device configuration setting, together with the fixed key strings
 * those settings use. The keys are assigned in a static block. The static getters and the
 * Companion object both return them; each Companion method forwards to its static counterpart, so
 * both routes return the same string. Key and label are fixed at construction; only the value can
 * change, and it can never be null.
 */
package com.solnonia.vtlib.model.impl;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EldConfigParam {
    /**
     * One shared instance, created through the constructor that takes a marker argument, since the
     * no-argument constructor is private to Companion.
     */
    public final static Companion Companion = new Companion(null);

    private final String key;
    private final String label;

    /**
     * The only mutable field; both the constructor and setValue reject null.
     */
    private String value;

    /**
     * These statics are not final, so their values come from the static block below rather than
     * from their declarations; every key begins with a double underscore.
     */
    private static String ELD_DEVICE;
    private static String ELD_DEVICE_DESCRIPTION;
    private static String ELD_DEVICE_MANUFACTURER;
    private static String ELD_DEVICE_NAME;
    private static String ELD_CONNECTION_TYPE;
    private static String ELD_MAC_ADDRESS;
    private static String ELD_PIN;
    private static String ELD_PASSWORD;
    private static String ELD_WIFI_SSID;
    private static String ELD_WIFI_AP_SSID;
    private static String ELD_WIFI_AP_PASSWORD;

    static {
        // Static initialisers run in the order they appear, so this block fills the keys before
        // generatedValueKey copies one of them; moving that field above this block would leave it
        // null.
        ELD_DEVICE = "__eld_device";
        ELD_DEVICE_DESCRIPTION = "__eld_device_description";
        ELD_DEVICE_MANUFACTURER = "__eld_device_manufacturer";
        ELD_DEVICE_NAME = "__eld_device_name";
        ELD_CONNECTION_TYPE = "__eld_connection_type";
        ELD_MAC_ADDRESS = "__eld_mac_address";
        ELD_PIN = "__eld_pin";
        ELD_PASSWORD = "__eld_password";
        ELD_WIFI_SSID = "__eld_wifi_ssid";
        ELD_WIFI_AP_SSID = "__eld_wifi_ap_ssid";
        ELD_WIFI_AP_PASSWORD = "__eld_wifi_ap_password";
    }

    /** The setting that new equipment gets a generated value for: the device's Wi-Fi AP password. */
    public static final String generatedValueKey = ELD_WIFI_AP_PASSWORD;

    public EldConfigParam(String key, String label, String value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(label, "label");
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.key = key;
        this.label = label;
        this.value = value;
    }

    public static final String getDevice() {
        return ELD_DEVICE;
    }

    public static final String getDeviceDescription() {
        return ELD_DEVICE_DESCRIPTION;
    }

    public static final String getDeviceManufacturer() {
        return ELD_DEVICE_MANUFACTURER;
    }

    public static final String getDeviceName() {
        return ELD_DEVICE_NAME;
    }

    public static final String getConnectionType() {
        return ELD_CONNECTION_TYPE;
    }

    public static final String getMacAddress() {
        return ELD_MAC_ADDRESS;
    }

    public static final String getPin() {
        return ELD_PIN;
    }

    public static final String getPassword() {
        return ELD_PASSWORD;
    }

    public static final String getWifiSsid() {
        return ELD_WIFI_SSID;
    }

    public static final String getWifiApSsid() {
        return ELD_WIFI_AP_SSID;
    }

    public static final String getWifiApPassword() {
        return ELD_WIFI_AP_PASSWORD;
    }

    public final String getKey() {
        return key;
    }

    public final void setValue(String value) {
        // Rejects null, so getValue never returns null.
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.value = value;
    }

    public final String getLabel() {
        return label;
    }

    public final String getValue() {
        return value;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * The marker argument is ignored; this constructor only chains to the private one.
         */
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final String getDevice() {
            // Each Companion getter reads the same static field through the matching static
            // method, so EldConfigParam.getDevice() and EldConfigParam.Companion.getDevice()
            // return the same string.
            return EldConfigParam.getDevice();
        }

        public final String getDeviceDescription() {
            return EldConfigParam.getDeviceDescription();
        }

        public final String getDeviceManufacturer() {
            return EldConfigParam.getDeviceManufacturer();
        }

        public final String getDeviceName() {
            return EldConfigParam.getDeviceName();
        }

        public final String getConnectionType() {
            return EldConfigParam.getConnectionType();
        }

        public final String getMacAddress() {
            return EldConfigParam.getMacAddress();
        }

        public final String getPin() {
            return EldConfigParam.getPin();
        }

        public final String getPassword() {
            return EldConfigParam.getPassword();
        }

        public final String getWifiSsid() {
            return EldConfigParam.getWifiSsid();
        }

        public final String getWifiApSsid() {
            return EldConfigParam.getWifiApSsid();
        }

        public final String getWifiApPassword() {
            return EldConfigParam.getWifiApPassword();
        }
    }
}
