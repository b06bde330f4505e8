package com.solnonia.vtlib.vbus.utils.wva;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import b.a.c_2;
import b.a.e_2;
import b.a.b.b_2;

import com.a.a.a.k;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.vbus.utils.wifidirect.PairingMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configures a WVA device over Wi-Fi in ten chained steps. Each started step increments stepCount,
 * so callers can show progress against getProgressMax().
 */
public class WvaConfigurator {

    private static final String TAG = WvaConfigurator.class.getSimpleName();
    private int stepCount;
    private b_2 subscription;

    private NetworkHelper context;
    private WvaSetupListener listener;
    private PairingMode wpsMode;
    private String ssid;
    private String deviceName;
    private String qrCode;
    private String wpsPin;
    private String wifiPassword;
    private com.a.a.a_2 wvaClient;
    private int networkId;
    private int rate;
    private String macAddress;

    public WvaConfigurator(NetworkHelper context, WvaSetupListener listener, String ssid, PairingMode wpsMode,
                           String wpsPin, String deviceName, String qrCode, String wifiPassword, int rate) {
        this.context = context;
        this.listener = listener;
        this.ssid = ssid;
        this.wpsMode = wpsMode;
        this.wpsPin = wpsPin;
        this.deviceName = deviceName;
        this.qrCode = qrCode;
        this.wifiPassword = wifiPassword;
        this.rate = rate;
    }

    public int getProgressMax() {
        // Number of steps chained in start2()
        return 10;
    }

    public int getCompletedSteps() {
        return stepCount;
    }

    /**
     * Runs the WVA setup steps in order on the main thread, reporting progress, success or failure to the listener.
     */
    public void start2() {
        // Before a new chain replaces the earlier subscription, the earlier one gets the same call
        // that stop() makes.
        if (subscription != null) subscription.a();

        // Order matters here. checkDeviceStep creates wvaClient, which every later step uses, and
        // the device is reached only after waitWifiStep has joined its network.
        subscription = (b_2) c_2
                .a(parseMacStep, wifiSetupStep)
                .b(waitWifiStep)
                .b(checkDeviceStep)
                .b(webServerStep)
                .b(webEventsStep)
                .b(canBusStep)
                .b(dhcpStep)
                .b(interfaceStep)
                .b(wirelessStep)
                .a(b.a.a.b.a_2.a())
                .c(new b.a.f.a_2() {
                    @Override
                    public void a_(Object value) {
                        reportProgress((String) value);
                    }

                    @Override
                    public void m_() {
                        Log.v(TAG, "onCompleted");
                        listener.onSuccess();
                    }

                    @Override
                    public void a(Throwable e) {
                        listener.onError(e);
                        // stepCount is reset only on error. After success it stays at the number
                        // of steps run.
                        stepCount = 0;
                    }

                    public void reportProgress(String message) {
                        listener.onProgress(message);
                    }
                });
    }

    public void stop() {
        if (subscription != null) {
            subscription.a();
            subscription = null;
        }
    }

    private c_2<String> parseMacStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("parseMacAddressStep");
        // Only the presence of "wva-" is checked. The MAC is everything after the first four
        // characters, e.g. "wva-ABC" gives "ABC".
        if (qrCode != null && qrCode.contains("wva-")) {
            macAddress = qrCode.substring(4);
            emitter.a("MAC address parsing complete");
        } else {
            // This is the only failure in the chain created as non-fatal.
            emitter.a(new WvaSetupException("The QR code is missing the MAC address", false));
        }

        emitter.n_();
    });
    private c_2<String> wifiSetupStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("setupWifiConnectionStep");

        // The Wi-Fi network name is the QR code itself. The ssid field is used only in
        // wirelessStep. Android expects configured SSIDs wrapped in double quotes.
        String ssid = "\"" + qrCode + "\"";
        WifiConfiguration wifiConfig = context.findConfiguredNetwork(ssid);
        if (wifiConfig != null) {
            networkId = wifiConfig.networkId;
            emitter.a("using existing network id");
        } else {
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = ssid;
            // The quotes mark the key as an ASCII passphrase rather than a hex key.
            wc.preSharedKey = "\"" + wifiPassword + "\"";
            wc.status = WifiConfiguration.Status.DISABLED;
            wc.priority = 4 * 10;
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            networkId = context.addNetwork(wc);

            // A networkId of -1 means the network could not be added.
            if (networkId != -1) emitter.a("setupWifiConnection done");
            else emitter.a(new WvaSetupException("Unable to add network for device.", true));
        }

        emitter.n_();
    });
    private c_2<String> waitWifiStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Waiting for WiFi to become available");
        if (context.reconnectToNetwork(networkId)) {
            // Polls once a second, up to 20 times, for a connection to the QR code's SSID
            Thread connectToSsidThread = new Thread(() -> {
                try {
                    // Because of --attemptCount > 0, the check runs 20 times with a one-second
                    // sleep after each. Failure is therefore reported after about 20 seconds.
                    int attemptCount = 20;
                    do {
                        if (context.isConnectedToSsid(qrCode)) {
                            emitter.a("connectToNetworkStep done");
                            emitter.n_();
                            return;
                        }
                        Thread.sleep(1000);
                    } while (--attemptCount > 0);

                    emitter.a(new WvaSetupException("Could not connect to WiFi network with SSID " + qrCode, true));

                } catch (InterruptedException e) {
                    emitter.a(new WvaSetupException("Could not connect to WiFi network with SSID " + qrCode, true));
                }
            });

            // Waiting runs on a separate thread, so this step returns at once.
            connectToSsidThread.start();
        } else {
            emitter.a(new WvaSetupException("Could not connect to WiFi network with SSID " + qrCode, true));
        }
    });
    private c_2<String> checkDeviceStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Checking device type.");

        // wvaClient is created here and reused by all later steps.
        wvaClient = new com.a.a.a_2("192.168.100.1");
        wvaClient.a("admin", "admin").a(true);

        wvaClient.a(new k<Boolean>() {
            @Override
            public void a(Throwable error, Boolean response) {
                if (error != null) {
                    emitter.a(new WvaSetupException("An error occurred while checking the device type.", true));
                } else {
                    if (response) {
                        emitter.a("initWvaStep done");
                        emitter.n_();
                    } else {
                        emitter.a(new WvaSetupException("Unable connect to WVA device.", true));
                    }
                }
            }
        });
    });
    private c_2<String> webServerStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Configuring web server.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("port", 80);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.a(e);
        }

        wvaClient.a("http", params, new k<Void>() {
            @Override
            public void a(Throwable error, Void response) {
                if (error != null) emitter.a(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.a("configWebServerStep done");
                    emitter.n_();
                }
            }
        });
    });
    private c_2<String> webEventsStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Configuring web events.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("port", 5000);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.a(e);
        }

        wvaClient.a("ws_events", params, new k<Void>() {
            @Override
            public void a(Throwable error, Void response) {
                if (error != null) emitter.a(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.a("configureWebEventsStep done");
                    emitter.n_();
                }
            }
        });
    });
    private c_2<String> canBusStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Configuring can bus.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("rate", rate);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.a(e);
        }

        wvaClient.a("canbus/1", params, new k<Void>() {
            @Override
            public void a(Throwable error, Void response) {
                if (error != null) emitter.a(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.a("configureCanBusStep done");
                    emitter.n_();
                }
            }
        });
    });
    private c_2<String> dhcpStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Configuring DHCP.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("first_ip", "192.168.43.100")
                    .put("last_ip", "192.168.43.150");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.a(e);
        }

        wvaClient.a("dhcpserver/wlan0", params, new k<Void>() {
            @Override
            public void a(Throwable error, Void response) {
                if (error != null) emitter.a(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.a("configureDhcpStep done");
                    emitter.n_();
                }
            }
        });
    });
    private c_2<String> interfaceStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Configuring interface.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("static", "on")
                    .put("dhcp", "off")
                    .put("ip", "192.168.43.1")
                    .put("subnet", "255.255.255.0")
                    .put("gateway", "0.0.0.0");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.a(e);
        }

        wvaClient.a("interface/wlan0", params, new k<Void>() {
            @Override
            public void a(Throwable error, Void response) {
                if (error != null) emitter.a(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.a("configureInterfaceStep done");
                    emitter.n_();
                }
            }
        });
    });
    private c_2<String> wirelessStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Configuring wireless.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("mode", "direct")
                    .put("ssid", ssid);

            // Any mode other than PUSH_BUTTON_MODE is sent as PIN mode using wpsPin.
            if (wpsMode == PairingMode.PUSH_BUTTON_MODE) {
                params.put("wps_method", "pbc");
            } else {
                params.put("wps_method", "pin").put("wps_pin", wpsPin);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.a(e);
        }

        wvaClient.a("wireless/wlan0", params, new k<Void>() {
            @Override
            public void a(Throwable error, Void response) {
                if (error != null) emitter.a(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.a("configureWirelessStep done");
                    emitter.n_();
                }
            }
        });
    });
    // Not part of the step chain in start2()
    private c_2<String> rebootStep = c_2.a((e_2<String>) emitter -> {
        stepCount++;
        emitter.a("Rebooting device.");

        wvaClient.a("hw/reboot", new JSONObject(), new k<Void>() {
            @Override
            public void a(Throwable error, Void response) {
                if (error != null) emitter.a(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.a("rebootStep done");
                    emitter.n_();
                }
            }
        });
    });
}
