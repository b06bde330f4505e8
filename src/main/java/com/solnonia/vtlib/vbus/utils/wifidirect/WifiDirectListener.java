/*
 * Callbacks that WifiDirectController sends on connect with the group owner address, and on
 * disconnect, peer-list change, failure and own-device change.
 */
package com.solnonia.vtlib.vbus.utils.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;

import java.net.InetAddress;
import java.util.List;

public interface WifiDirectListener {
    void onConnected(InetAddress groupOwnerAddress);
    void onDisconnected();
    void onPeersChanged(List<WifiP2pDevice> devices);
    void onFailure(WifiDirectController.WifiDirectError error, String message, Throwable throwable);
    void onMyDeviceChanged(WifiP2pDevice myDevice);
}
