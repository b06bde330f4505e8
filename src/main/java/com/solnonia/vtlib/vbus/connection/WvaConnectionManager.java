/*
 * Connects over Wi‑Fi Direct by acting as a WifiDirectListener of a WifiDirectController.
 * onConnecting creates the controller for the asset and registers this manager as its listener.
 * When the controller reports a connection, a data reader is built for the group owner's address.
 * A reported disconnect becomes a retryable connection error. Failures, peer changes and changes
 * to this device are ignored.
 */
package com.solnonia.vtlib.vbus.connection;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiDirectController;
import com.solnonia.vtlib.vbus.utils.wifidirect.WifiDirectListener;

import java.net.InetAddress;
import java.util.List;

public class WvaConnectionManager extends AbstractVbusDeviceManager implements WifiDirectListener {
    private WifiDirectController wvaConnection;

    private final static String TAG = WvaConnectionManager.class.getSimpleName();

    WvaConnectionManager(IAsset asset, IUserSession user, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String type, DataReaderFactory dataReaderFactory) {
        super(asset, user, type, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    @Override
    protected void onConnecting() {
        // A new controller is created on each onConnecting, replacing the previous reference.
        wvaConnection = new WifiDirectController(getContext(), getAsset());
        wvaConnection.addListener(this);
    }

    @Override
    public void connect2() {
        super.connect2();
        Log.v(TAG, "Disposing of " + TAG);
        // wvaConnection is assigned only in onConnecting, so this call expects onConnecting to
        // have run before connect2.
        wvaConnection.dispose();
    }

    @Override
    public void onDisconnected() {
        onConnectionError("Lost WVA Connection. Retrying...", true);
    }

    @Override
    public void onFailure(WifiDirectController.WifiDirectError e, String message, Throwable t) {
    }

    @Override
    public void onPeersChanged(List<WifiP2pDevice> peers) {
    }

    @Override
    public void onMyDeviceChanged(WifiP2pDevice device) {
    }

    @Override
    public void onConnected(InetAddress groupOwnerAddress) {
        setDataReader(getDataReaderFactory().createWvaDataReader(groupOwnerAddress));
    }
}
