/*
 * Joins a WPA Wi‑Fi network whose SSID is the asset's getEldFirmware value, then opens a TCP
 * socket to an address taken from preferences. doConnect connects at once when the active network
 * already has that SSID. Otherwise it registers wifiReceiver for connectivity changes and adds and
 * enables a network configuration whose key is derived from the SSID. When a matching connection
 * is reported, the receiver unregisters itself and posts connectLytx to the worker handler.
 * connectLytx wraps the socket in a stream data reader, or reports a retryable error if the socket
 * fails. connect2 unregisters the receiver before the inherited teardown.
 */
package com.solnonia.vtlib.vbus.connection;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionTable;
import com.solnonia.vtlib.provider.adapters.MalfunctionTable;
import com.solnonia.vtlib.vbus.ble.DataReaderFactory;
import com.solnonia.vtlib.vbus.stream.SocketStreams;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LytxWifiConnection extends AbstractVbusDeviceManager {
    private ConnectivityManager connectivityManager;
    /**
     * SSID being joined. It is set again on each doConnect and compared against NetworkInfo extra
     * info with quotes stripped.
     */
    private String ssid;

    // Placeholder key bytes
    private final static byte[] encodedKey = new byte[]{0};

    private final static String TAG = LytxWifiConnection.class.getSimpleName();

    @SuppressLint("WifiManagerLeak")
    LytxWifiConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionTable connectionStatusDbHelper, MalfunctionTable eldMalfunctionDbHelper, AppPreferences devicePrefs, String managerName, DataReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Every connectivity broadcast re-checks the active network, so unrelated changes are ignored
     * until the active network carries the wanted SSID.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // Quotes are stripped so that a quoted SSID such as "abc" compares equal to abc.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().replace("\"", "").equals(ssid)) {
                // Unregistering first stops later broadcasts from triggering another connectLytx.
                // The socket is then opened on the worker handler rather than inside onReceive.
                getContext().unregisterReceiver(wifiReceiver);
                getWorkerHandler().post(() -> {
                    connectLytx(networkInfo);
                });
            }
        }
    };

    @Override
    protected void doConnect() {
        super.doConnect();
        ssid = getAsset().getEldFirmware();

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Already on the wanted network, so the connection is made directly on the calling thread
        // and the receiver is never registered.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().replace("\"", "").equals(ssid)) {
            connectLytx(networkInfo);
        } else {
            // Registered before the network is enabled so the connectivity change that results is
            // seen.
            getContext().registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            // This quoted fixed key is the value kept when the derivation below throws, for
            // example when the SSID is shorter than the prefix and substring fails.
            wifiConfig.preSharedKey = String.format("\"%s\"", "PRE_SHARED_KEY_PLACEHOLDER");
            try {
                // Only the text after the 8-character prefix is hashed; for an SSID of lytx_er_ABC
                // the suffix is ABC. The result is 64 unquoted hex digits, which WifiConfiguration
                // takes as a raw PSK rather than a passphrase.
                wifiConfig.preSharedKey = derivePreSharedKey(ssid.substring(("lytx_er_").length()));
            } catch (Exception e) {

            }

            // Allowing both TKIP and CCMP under WPA and RSN lets the network be joined whichever
            // WPA mode the access point uses.
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            // addNetwork returns the new network id, or -1 on failure. disconnect, then
            // enableNetwork with disableOthers set, then reconnect move the phone onto this
            // network.
            int updateNetwork = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
            wifiManager.enableNetwork(updateNetwork, true);
            wifiManager.reconnect();
        }
    }

    public void connect2() {
        try {
            getContext().unregisterReceiver(wifiReceiver);
        } catch (Exception e) {

        }
        super.connect2();
    }

    /**
     * Like connectivityManager, this depends on getContext working once the superclass constructor
     * has run, because field initializers run after super returns.
     */
    private WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);

    // Salted SHA-256 of the SSID suffix, as a lowercase hex string
    public static String derivePreSharedKey(String suffix) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No such algorithm: SHA-256");
        }

        // The salt is prepended to the suffix, and the bytes of the joined string in the platform
        // default charset are hashed. The 32-byte digest becomes 64 hex characters.
        messageDigest.update(("SALT_PLACEHOLDER".concat(suffix)).getBytes());
        byte[] digest = messageDigest.digest();
        return toHex(digest);
    }

    /**
     * Each byte yields two characters, high nibble first. For example, byte -1 masks to 255 and
     * becomes ff, and byte 10 becomes 0a.
     */
    private static String toHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * The Socket constructor connects and blocks. It runs on the worker handler on the receiver
     * path, but on doConnect's thread when the network was already active.
     */
    private void connectLytx(NetworkInfo networkInfo) {
        Log.d(TAG, "Starting LytxSv2 connection..");

        String lytxDefaultLocalIpAddress = getDevicePrefs().getLytxSv2ServerIp();

        try {
            Socket socket = new Socket(lytxDefaultLocalIpAddress, 8383);
            setDataReader(getDataReaderFactory().createStreamDataReader(new SocketStreams(socket)));
        } catch (IOException e) {
            Log.w(TAG, "Lytx connection failed.", e);
            // No reader is set on failure, and the error is flagged retryable.
            onConnectionError("Cannot connect to the Lytx device.  Retrying", true);
        }
    }
}
