/*
 * Holds the MAC address, device name and PIN read from a semicolon-separated text, filled in by
 * parse through the setters.
 */
package com.solnonia.vtlib.vbus.utils.wifidirect;

import java.io.Serializable;

public class WifiQrPayload implements Serializable {

    private String macAddress;
    private String deviceName;
    private String pin;

    /**
     * Each ";"-separated token is checked for the "WIFI:", "S:" and "P:" prefixes, and the rest of
     * the token is kept. For example, "WIFI:AA:BB:CC:DD:EE:FF;S:Cab;P:12345678" gives MAC
     * "AA:BB:CC:DD:EE:FF", name "Cab" and PIN "12345678". A later token with the same prefix
     * overwrites the earlier one, unknown tokens are skipped, and missing fields stay null.
     */
    public static WifiQrPayload parse(String toParse) {
        WifiQrPayload payload = new WifiQrPayload();
        String[] tokens = toParse.split(";");
        for(String token : tokens) {
            if(token.startsWith("WIFI:")) {
                payload.setMacAddress(token.substring(5, token.length()));
            }
            if(token.startsWith("S:")) {
                payload.setDeviceName(token.substring(2, token.length()));
            }
            if(token.startsWith("P:")) {
                payload.setPin(token.substring(2, token.length()));
            }
        }
        return payload;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
