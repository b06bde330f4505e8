/*
 * Drives a Wi-Fi Direct link to the single peer whose MAC address matches the given asset. It
 * discovers peers, connects with push-button or keypad PIN setup, and reports connects,
 * disconnects, peer lists, own-device changes and failures to registered WifiDirectListener
 * objects. The constructor opens the P2P channel and registers the broadcast receiver, and dispose
 * unregisters it and drops the link. Control runs in a loop: peer-change or discovery-stopped
 * broadcasts request the peer list, a matching peer triggers connectToDevice, the connection
 * broadcast sets CONNECTED, and a disconnect resets the state and restarts discovery. Channel
 * callbacks, broadcasts and retries all run on the main looper.
 */
package com.solnonia.vtlib.vbus.utils.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.preferences.AppPreferences;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class WifiDirectController {
    private static final String TAG = WifiDirectController.class.getSimpleName();

    private Context context;
    private final IAsset asset;

    private enum ConnectionState {
        CONNECTED, PENDING_CONNECT, DISCONNECTED
    }

    /**
     * Any status code outside the five listed constants falls back to "Unknown".
     */
    public static String statusToString(WifiP2pDevice device) {
        switch (device.status) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }

    public enum WifiDirectError {
        WIFI_DIRECT_UNKNOWN_ERROR, WIFI_DIRECT_NOT_SUPPORTED, WIFI_DIRECT_DISABLED, WIFI_DIRECT_DEVICE_NOT_REACHABLE, WIFI_DIRECT_CONNECTION_FAILED
    }

    /**
     * Notification loops iterate over a snapshot, so a listener may add or remove listeners while
     * it is being called, and adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<WifiDirectListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * DISCONNECTED lets handleDeviceList connect and lets failed discovery retry. PENDING_CONNECT
     * blocks a second connect attempt. CONNECTED is set only by the connection-changed broadcast.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    private final Handler handler;
    /**
     * Kept as one instance so that removeCallbacks can cancel a queued retry.
     */
    private final Runnable discoverPeersRunnable = this::discoverPeers;

    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver receiver;

    /**
     * These hold the last values from the state and discovery broadcasts, and stay at the int
     * default of zero until the first such broadcast arrives.
     */
    private int p2pState;
    private int discoveryState;
    private WifiP2pDevice thisDevice;
    private AppPreferences preferences;

    public WifiDirectController(Context context, IAsset asset) {
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());

        preferences = VtApplication.instance.getAppComponent().getAppPreferences();

        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.asset = asset;
        receiver = new WifiDirectBroadcastReceiver();
        // Field initializers run before this constructor body, so channelListener is already set
        // when it is handed to the manager here.
        initializeChannel();

        // Broadcasts can arrive from this point on, and only teardownConnection, reached through
        // dispose, unregisters the receiver.
        registerReceiver();
    }

    private void initializeChannel() {
        Log.i(TAG, "initializeChannel");
        channel = wifiP2pManager.initialize(context, Looper.getMainLooper(), channelListener);
    }

    public void addListener(WifiDirectListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WifiDirectListener listener) {
        listeners.remove(listener);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    private void teardownConnection() {
        // The receiver is unregistered first, so the disconnect broadcast caused by dropping the
        // link does not restart discovery or change the state again.
        context.unregisterReceiver(receiver);

        // A CONNECTED link reports the disconnect at once, and a later successful removeGroup
        // callback in disconnectFromDevice reports it again.
        if (connectionState == ConnectionState.CONNECTED) {
            disconnectFromDevice();
            notifyDisconnected();
            connectionState = ConnectionState.DISCONNECTED;
        } else if (connectionState == ConnectionState.PENDING_CONNECT) {
            cancelConnectionRequest();
        }
    }

    public void dispose() {
        Log.i(TAG, "Disposing of " + TAG);
        teardownConnection();
        // Drops any queued discovery retry or channel re-initialisation.
        handler.removeCallbacksAndMessages(null);
        // Listeners are cleared after teardown, so the immediate disconnect notice reaches them,
        // but callbacks that complete later find none.
        listeners.clear();
    }

    public void discoverPeers() {
        Log.i(TAG, "discoverPeers");
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.i(TAG, "discoverPeers.onSuccess");
                // A successful start cancels any retry queued by an earlier failure.
                handler.removeCallbacks(discoverPeersRunnable);
            }

            @Override
            public void onFailure(int reasonCode) {
                String message = reasonCode == WifiP2pManager.ERROR ? "ERROR" :
                        reasonCode == WifiP2pManager.P2P_UNSUPPORTED ? "P2P_UNSUPPORTED" :
                                reasonCode == WifiP2pManager.BUSY ? "BUSY" : "";
                Log.i(TAG, "discoverPeers.onFailure reasonCode: " + reasonCode + " " + message);

                // Unsupported hardware is reported and never retried. Other failures retry after 5
                // seconds, but only while DISCONNECTED; for example, BUSY during a pending connect
                // queues nothing.
                if (reasonCode == WifiP2pManager.P2P_UNSUPPORTED) {
                    notifyFailure(WifiDirectError.WIFI_DIRECT_NOT_SUPPORTED, "Wifi Direct is not supported", null);
                } else if (connectionState == ConnectionState.DISCONNECTED) {
                    handler.postDelayed(discoverPeersRunnable, 5000L);
                }
            }
        });

    }

    private void connectToDevice(WifiP2pDevice device, String pin) {
        Log.i(TAG, "connectToDevice");

        if(connectionState != ConnectionState.CONNECTED) {

            // Set before the request is sent, so later peer lists, which act only in DISCONNECTED,
            // do not start a second connect.
            connectionState = ConnectionState.PENDING_CONNECT;

            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = device.deviceAddress;

            // Push-button setup ignores the PIN, and only keypad setup sends the asset's PIN.
            if (device.wpsPbcSupported()) {
                config.wps.setup = WpsInfo.PBC;
            } else {
                config.wps.setup = WpsInfo.KEYPAD;
                config.wps.pin = pin;
            }

            // onSuccess only means the request was accepted; CONNECTED is set later by the
            // connection-changed broadcast.
            wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Log.i(TAG, "initiate connectToDevice.onSuccess");
                }

                @Override
                public void onFailure(int reason) {
                    Log.i(TAG, "initiate connectToDevice.onFailure");

                    //We got a failure to initiate a connect.  Let's go back to the DISCONNECTED state and
                    //restart the discovery process
                    connectionState = ConnectionState.DISCONNECTED;
                    discoverPeers();
                }
            });
        }
    }

    public void cancelConnectionRequest() {
        Log.i(TAG, "cancelConnectionRequest");

        wifiP2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.i(TAG, "cancelConnectionRequest.onSuccess");
                // The state changes only on success, so a failed cancel leaves PENDING_CONNECT,
                // which keeps handleDeviceList from connecting again.
                connectionState = ConnectionState.DISCONNECTED;
            }

            @Override
            public void onFailure(int reasonCode) {
                Log.i(TAG, "cancelConnectionRequest.onFailure  reasonCode:" + reasonCode);
            }
        });

    }

    private void disconnectFromDevice() {

        // When the preference reports the vbus as previously started, the group is left in place
        // and nothing is removed.
        if (!preferences.isVbusPreviouslyStarted()) {

            Log.i(TAG, "disconnectFromDevice");

            wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Log.i(TAG, "disconnectFromDevice.onSuccess");
                    connectionState = ConnectionState.DISCONNECTED;
                    notifyDisconnected();
                }

                @Override
                public void onFailure(int reasonCode) {
                    Log.i(TAG, "disconnectFromDevice.onFailure  reasonCode:" + reasonCode);
                }
            });

            // Runs right after the removeGroup request, without waiting for its result.
            removePersistentGroups();
        }
    }

    private void handleDeviceList(WifiP2pDeviceList peers) {

        // Peer lists are ignored unless the state is DISCONNECTED, so an established or pending
        // link is never replaced.
        if (connectionState == ConnectionState.DISCONNECTED) {

            boolean found = false;

            for (WifiP2pDevice device : peers.getDeviceList()) {

                // The MAC comparison ignores case, and the first matching peer wins.
                if (device.deviceAddress.equalsIgnoreCase(asset.getMacAddress())) {
                    connectToDevice(device, asset.getPin());
                    found = true;
                    break;
                }
            }

            // A missing device is reported only after discovery has stopped with P2P enabled. A
            // list that arrives during an active scan without the asset stays silent and waits for
            // the next list.
            if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED
                    && p2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                    && !found) {

                Log.i(TAG, "Wifi Direct Device not reachable");
                notifyFailure(WifiDirectError.WIFI_DIRECT_DEVICE_NOT_REACHABLE, "Wifi Direct Device not reachable", null);
            }
        }
    }

    private void removePersistentGroups() {
        try {
            // The method is found by name through reflection over the public methods, and every
            // method with that name is called.
            for (Method method : WifiP2pManager.class.getMethods()) {
                if (method.getName().equals("deletePersistentGroup")) {
                    // Delete any persistent group
                    for (int netId = 0; netId < 32; netId++) {
                        // Tries network ids 0 through 31 with a null result listener. The first
                        // thrown exception ends the loop and is reported as an unknown error.
                        method.invoke(wifiP2pManager, channel, netId, null);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing wifi direct persistent groups", e);
            notifyFailure(WifiDirectError.WIFI_DIRECT_UNKNOWN_ERROR, "Error removing wifi direct persistent groups", e);
        }
    }

    private void notifyConnected(InetAddress groupOwnerAddress) {
        Log.i(TAG, "sendWifiP2pConnected");
        for (WifiDirectListener listener : listeners) {
            listener.onConnected(groupOwnerAddress);
        }
    }

    private void notifyDisconnected() {
        Log.i(TAG, "sendWifiP2pDisconnected");
        for (WifiDirectListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    private void notifyPeersChanged(List<WifiP2pDevice> devices) {
        Log.i(TAG, "sendWifiP2pPeersChanged");
        for (WifiDirectListener listener : listeners) {
            listener.onPeersChanged(devices);
        }
    }

    private void notifyMyDeviceChanged() {
        Log.i(TAG, "sendWifiP2pMyDeviceChanged");
        for (WifiDirectListener listener : listeners) {
            listener.onMyDeviceChanged(thisDevice);
        }
    }

    private void notifyFailure(WifiDirectError error, String message, Throwable throwable) {
        Log.i(TAG, "sendWifiP2pFailure");
        for (WifiDirectListener listener : listeners) {
            listener.onFailure(error, message, throwable);
        }
    }



    /**
     * Although declared after the constructor, this is initialised before the constructor body
     * runs. When the framework drops the channel, the link is treated as lost and a new channel is
     * opened after 5 seconds, while the receiver stays registered.
     */
    private WifiP2pManager.ChannelListener channelListener = new WifiP2pManager.ChannelListener() {

        @Override
        public void onChannelDisconnected() {

            Toast.makeText(context, context.getString(R.string.error_channel_lost),
                    Toast.LENGTH_LONG).show();

            connectionState = ConnectionState.DISCONNECTED;

            handler.postDelayed(() -> initializeChannel(), 5000L);
        }
    };

    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            Log.i(TAG, "onPeersAvailable");
            // Listeners get a copy of the list, so changes they make do not reach the framework's
            // object.
            notifyPeersChanged(new ArrayList<>(peers.getDeviceList()));

            // Without an asset there is nothing to match, so only the peer list is reported.
            if (asset != null) {
                handleDeviceList(peers);
            }
        }
    };

    private class WifiDirectBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                    p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_STATE_CHANGED_ACTION state:" + p2pState);

                    if (p2pState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                        notifyFailure(WifiDirectError.WIFI_DIRECT_DISABLED, "Wifi direct disabled", null);
                    }

                    break;
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_PEERS_CHANGED_ACTION");

                    //Ask for the peers list
                    wifiP2pManager.requestPeers(channel, peerListListener);
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_CONNECTION_CHANGED_ACTION");

                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                    // Any connected report sets CONNECTED, including a link that connectToDevice
                    // did not start.
                    if (networkInfo.isConnected()) {
                        Log.i(TAG, "P2P connection changed: connected");

                        connectionState = ConnectionState.CONNECTED;

                        WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                        notifyConnected(p2pInfo.groupOwnerAddress);

                    } else {
                        Log.i(TAG, "P2P connection changed: disconnected");

                        //Send disconnect if we were previously connected
                        if (connectionState == ConnectionState.CONNECTED) {
                            notifyDisconnected();
                        }

                        //Send connect failure if we had a pending connect
                        if (connectionState == ConnectionState.PENDING_CONNECT) {
                            notifyFailure(WifiDirectError.WIFI_DIRECT_CONNECTION_FAILED, "Connection Failure", null);
                        }

                        //Reset state back to DISCONNECTED and start discovering peers again
                        connectionState = ConnectionState.DISCONNECTED;
                        // Discovery restarts after every disconnect report, even one that arrives
                        // while already DISCONNECTED.
                        discoverPeers();
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
                    thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    notifyMyDeviceChanged();
                    break;
                case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                    // The previous state is kept so that only a STARTED to STOPPED transition
                    // fetches peers. That final list is the one handleDeviceList checks for the
                    // not-reachable case.
                    int triggeredState = discoveryState;
                    discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_DISCOVERY_CHANGED_ACTION state:" + discoveryState);

                    if (triggeredState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED
                            && discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {

                        //Ask for the peers list
                        wifiP2pManager.requestPeers(channel, peerListListener);
                    }
                    break;
            }
        }
    }

}
