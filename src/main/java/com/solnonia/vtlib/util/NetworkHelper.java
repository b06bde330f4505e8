/*
 * Wraps ConnectivityManager and WifiManager for connectivity checks and Wi-Fi setup: finding a
 * saved network by SSID, enabling Wi-Fi, adding a configuration and reconnecting. A hard-coded
 * device check overrides the connectivity check.
 */
package com.solnonia.vtlib.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NetworkHelper {

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    public NetworkHelper(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        this.connectivityManager = connectivityManager;
        this.wifiManager = wifiManager;
    }

    /**
     * True only for one manufacturer and model pair from Build, each compared without regard to
     * case.
     */
    public boolean isTargetDevice() {
        return "rockchip".equalsIgnoreCase(Build.MANUFACTURER) &&
                "mdt7a9-wbr".equalsIgnoreCase(Build.MODEL);
    }

    public boolean isNetworkConnected() {
        // On that device connectivity is reported as up without asking ConnectivityManager.
        if (isTargetDevice()) {
            return true;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    public WifiConfiguration findConfiguredNetwork(String networkName) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        if (list != null) {
            for (WifiConfiguration i : list) {
                // Exact string comparison; the first saved configuration whose SSID equals the
                // argument wins, and null is returned when none does or the list is null.
                if (i.SSID.equals(networkName)) {
                    return i;
                }
            }
        }

        return null;
    }

    public void enableWifi() {
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public int addNetwork(WifiConfiguration config) {
        return wifiManager.addNetwork(config);
    }

    public boolean isConnectedToSsid(String ssid) {
        NetworkInfo network;

        // Unlike the other methods, this one handles a null ConnectivityManager, which it treats
        // as not connected.
        if(connectivityManager != null) {
            network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            network = null;
        }

        Log.d("NetworkUtils", "NETWORK:" + network);

        WifiInfo wifi;
        if(network != null && network.isConnected()) {
            wifi = wifiManager.getConnectionInfo();
        } else {
            wifi = null;
        }

        // Substring match, so a name that merely contains the given text also counts as connected.
        return wifi != null && wifi.getSSID() != null && wifi.getSSID().contains(ssid);
    }

    public boolean reconnectToNetwork(int networkId) {
        // Disconnects first, then enables the network while disabling the others, saves, and
        // returns the result of reconnect.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.saveConfiguration();
        return wifiManager.reconnect();
    }
}
