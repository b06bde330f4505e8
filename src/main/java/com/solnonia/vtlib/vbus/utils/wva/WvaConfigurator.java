/*
 * Configures a WVA device over Wi-Fi as a fixed sequence of RxJava steps, each an Observable field
 * that emits progress strings and then completes or fails. start() concatenates ten of them, so
 * each step is subscribed only after the previous one completes, and an error ends the run.
 * Results reach the WvaSetupListener on the Android main thread. Steps pass state through fields:
 * the network id from the Wi-Fi setup step feeds the wait step, and the WVA client created by the
 * device check serves every configuration step after it. stepCount rises by one as each step
 * begins, giving progress against getProgressMax().
 */
package com.solnonia.vtlib.vbus.utils.wva;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import com.digi.wva.async.WvaCallback;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.vbus.utils.wifidirect.PairingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class WvaConfigurator {

    private static final String TAG = WvaConfigurator.class.getSimpleName();
    /**
     * Counts the steps begun in the current run; each step increments it when subscribed, so it
     * reaches 10 once every step in start() has begun.
     */
    private int stepCount;
    private Disposable subscription;

    private NetworkHelper context;
    private WvaSetupListener listener;
    private PairingMode wpsMode;
    private String ssid;
    private String deviceName;
    private String qrCode;
    private String wpsPin;
    private String wifiPassword;
    /**
     * Created by checkDeviceStep and used by all later configuration steps, so those steps depend
     * on it having run first.
     */
    private com.digi.wva.WVA wvaClient;
    /**
     * Set by wifiSetupStep and read by waitWifiStep to reconnect.
     */
    private int networkId;
    private int rate;
    private String macAddress;

    /**
     * Only stores its arguments; the steps read these fields when they run, not when the
     * configurator is built.
     */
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
        // Number of steps chained in start()
        return 10;
    }

    public int getCompletedSteps() {
        return stepCount;
    }

    /**
     * Runs the WVA setup steps in order on the main thread, reporting progress, success or failure to the listener.
     */
    public void start() {
        // Disposing any previous run first means a repeated start() begins again at the MAC step
        // with progress reset to zero.
        if (subscription != null) subscription.dispose();
        stepCount = 0;

        // concat subscribes to each step only after the previous one completes, so fields set by
        // an earlier step are ready for the next. An error from any step skips the remaining steps
        // and goes straight to onError.
        subscription = Observable
                .concat(parseMacStep, wifiSetupStep)
                .concatWith(waitWifiStep)
                .concatWith(checkDeviceStep)
                .concatWith(webServerStep)
                .concatWith(webEventsStep)
                .concatWith(canBusStep)
                .concatWith(dhcpStep)
                .concatWith(interfaceStep)
                .concatWith(wirelessStep)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {
                        reportProgress(value);
                    }

                    @Override
                    public void onComplete() {
                        Log.v(TAG, "onCompleted");
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onError(e);
                        // stepCount is reset on error and when start() runs. After success it
                        // stays at the number of steps run.
                        stepCount = 0;
                    }

                    public void reportProgress(String message) {
                        listener.onProgress(message);
                    }
                });
    }

    /**
     * After disposal the observer receives nothing further, so neither onSuccess nor onError
     * follows a stop().
     */
    public void stop() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * These step fields are built once with the configurator, but each body runs anew at every
     * subscription, so every start() repeats the step with current field values.
     */
    private Observable<String> parseMacStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("parseMacAddressStep");
        if (qrCode != null && qrCode.contains("wva-")) {
            // Drops the first four characters, the length of the prefix checked above; for
            // example, a code of wva-ABC yields ABC.
            macAddress = qrCode.substring(4);
            emitter.onNext("MAC address parsing complete");
        } else {
            // This is the only WvaSetupException created with fatal set to false.
            emitter.onError(new WvaSetupException("The QR code is missing the MAC address", false));
        }

        // After onError this call has no effect, since the emitter has already terminated.
        emitter.onComplete();
    });
    private Observable<String> wifiSetupStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("setupWifiConnectionStep");

        // The Wi-Fi network name is the whole QR code in quotes, the form WifiConfiguration uses
        // for SSIDs; the ssid field is only sent to the device in wirelessStep.
        String ssid = "\"" + qrCode + "\"";
        WifiConfiguration wifiConfig = context.findConfiguredNetwork(ssid);
        // Reusing an already configured network avoids adding a second entry for the same SSID.
        if (wifiConfig != null) {
            networkId = wifiConfig.networkId;
            emitter.onNext("using existing network id");
        } else {
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = ssid;
            wc.preSharedKey = "\"" + wifiPassword + "\"";
            wc.status = WifiConfiguration.Status.DISABLED;
            // The priority works out to 40.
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

            // addNetwork reports failure as -1, which ends the run with a fatal error.
            if (networkId != -1) emitter.onNext("setupWifiConnection done");
            else emitter.onError(new WvaSetupException("Unable to add network for device.", true));
        }

        emitter.onComplete();
    });
    private Observable<String> waitWifiStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Waiting for WiFi to become available");
        // If the reconnect request is refused, the step fails at once without polling.
        if (context.reconnectToNetwork(networkId)) {
            // Polls once a second, up to 20 times, for a connection to the QR code's SSID
            Thread connectToSsidThread = new Thread(() -> {
                try {
                    // Each attempt checks and then sleeps 1000 ms, so after the 20th failed check
                    // one more sleep follows, and the step fails after about 20 seconds.
                    int attemptCount = 20;
                    do {
                        if (context.isConnectedToSsid(qrCode)) {
                            emitter.onNext("connectToNetworkStep done");
                            emitter.onComplete();
                            return;
                        }
                        Thread.sleep(1000);
                    } while (--attemptCount > 0);

                    emitter.onError(new WvaSetupException("Could not connect to WiFi network with SSID " + qrCode, true));

                } catch (InterruptedException e) {
                    emitter.onError(new WvaSetupException("Could not connect to WiFi network with SSID " + qrCode, true));
                }
            });

            // Polling runs on its own thread so the subscribing thread is not blocked; the step
            // ends from that thread.
            connectToSsidThread.start();
        } else {
            emitter.onError(new WvaSetupException("Could not connect to WiFi network with SSID " + qrCode, true));
        }
    });
    private Observable<String> checkDeviceStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Checking device type.");

        // A new client aimed at a fixed address, using basic authentication over HTTPS, is made on
        // each run.
        wvaClient = new com.digi.wva.WVA("192.168.100.1");
        wvaClient.useBasicAuth("admin", "admin").useSecureHttp(true);

        // isWVA answers asynchronously, and the step ends only from this callback: it fails if the
        // request errored or the device answered false.
        wvaClient.isWVA(new WvaCallback<Boolean>() {
            @Override
            public void onResponse(Throwable error, Boolean response) {
                if (error != null) {
                    emitter.onError(new WvaSetupException("An error occurred while checking the device type.", true));
                } else {
                    if (response) {
                        emitter.onNext("initWvaStep done");
                        emitter.onComplete();
                    } else {
                        emitter.onError(new WvaSetupException("Unable connect to WVA device.", true));
                    }
                }
            }
        });
    });
    private Observable<String> webServerStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Configuring web server.");

        // If building the JSON fails, the step reports the JSONException itself rather than a
        // WvaSetupException.
        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("port", 80);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.onError(e);
        }

        // Each configure step ends only in its callback, so the chain waits for the device's reply
        // before sending the next setting.
        wvaClient.configure("http", params, new WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable error, Void response) {
                if (error != null) emitter.onError(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.onNext("configWebServerStep done");
                    emitter.onComplete();
                }
            }
        });
    });
    private Observable<String> webEventsStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Configuring web events.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("port", 5000);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.onError(e);
        }

        // Follows the same pattern as webServerStep, for the ws_events setting on port 5000.
        wvaClient.configure("ws_events", params, new WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable error, Void response) {
                if (error != null) emitter.onError(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.onNext("configureWebEventsStep done");
                    emitter.onComplete();
                }
            }
        });
    });
    private Observable<String> canBusStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Configuring can bus.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("rate", rate);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.onError(e);
        }

        wvaClient.configure("canbus/1", params, new WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable error, Void response) {
                if (error != null) emitter.onError(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.onNext("configureCanBusStep done");
                    emitter.onComplete();
                }
            }
        });
    });
    private Observable<String> dhcpStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Configuring DHCP.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("enable", "on")
                    .put("first_ip", "192.168.43.100")
                    .put("last_ip", "192.168.43.150");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.onError(e);
        }

        wvaClient.configure("dhcpserver/wlan0", params, new WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable error, Void response) {
                if (error != null) emitter.onError(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.onNext("configureDhcpStep done");
                    emitter.onComplete();
                }
            }
        });
    });
    private Observable<String> interfaceStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Configuring interface.");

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
            emitter.onError(e);
        }

        wvaClient.configure("interface/wlan0", params, new WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable error, Void response) {
                if (error != null) emitter.onError(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.onNext("configureInterfaceStep done");
                    emitter.onComplete();
                }
            }
        });
    });
    private Observable<String> wirelessStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        stepCount++;
        emitter.onNext("Configuring wireless.");

        JSONObject params = new JSONObject();
        try {
            params
                    .put("mode", "direct")
                    .put("ssid", ssid);

            // Push-button mode sends pbc; any other pairing mode, including null, sends the PIN
            // method with wpsPin.
            if (wpsMode == PairingMode.PUSH_BUTTON_MODE) {
                params.put("wps_method", "pbc");
            } else {
                params.put("wps_method", "pin").put("wps_pin", wpsPin);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSONObject");
            emitter.onError(e);
        }

        wvaClient.configure("wireless/wlan0", params, new WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable error, Void response) {
                if (error != null) emitter.onError(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.onNext("configureWirelessStep done");
                    emitter.onComplete();
                }
            }
        });
    });
    // Not part of the step chain in start()
    private Observable<String> rebootStep = Observable.create((ObservableOnSubscribe<String>) emitter -> {
        // Like the chained steps, this one counts toward stepCount; it sends an empty
        // configuration to hw/reboot.
        stepCount++;
        emitter.onNext("Rebooting device.");

        wvaClient.configure("hw/reboot", new JSONObject(), new WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable error, Void response) {
                if (error != null) emitter.onError(new WvaSetupException("An error occurred while configuring the web service.", true));
                else {
                    emitter.onNext("rebootStep done");
                    emitter.onComplete();
                }
            }
        });
    });
}
