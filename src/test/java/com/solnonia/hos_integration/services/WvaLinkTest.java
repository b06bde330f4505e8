package com.solnonia.hos_integration.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.solnonia.hos_integration.SignedIn;
import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.vtlib.model.impl.EldConfigParam;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The WVA link a partner app asks for: HOS_WVA_CONNECT names the vehicle; the connection service
 * links to the vehicle's WVA over Wi-Fi Direct and, once the group forms, answers with the WVA's
 * address and admin password. Bad requests (Wi-Fi off, no driver signed in, unknown vehicle) get
 * their codes from the service, which the broadcast receiver starts without any screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WvaLinkTest {
    private static final String CONNECT = "com.solnonia.intent.action.HOS_WVA_CONNECT";

    private Application app;
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(CONNECT + "_RESULT"));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The device plays the app's connect and disconnect sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Sends the partner's request; Android starts the service the receiver asks for. */
    private ServiceController<SolnoNiaConnectionService> connect(String vehicle) {
        Intent request = new Intent(CONNECT).putExtra("REQUEST_CODE", 7);
        if (vehicle != null) request.putExtra("WVA_VEHICLE_NAME", vehicle);
        app.sendBroadcast(request);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // the receiver's start, past those of the app's other services (VtService, say)
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        while (!SolnoNiaConnectionService.class.getName().equals(started.getComponent().getClassName())) {
            started = Shadows.shadowOf(app).getNextStartedService();
        }
        ServiceController<SolnoNiaConnectionService> service =
                Robolectric.buildService(SolnoNiaConnectionService.class, started).create().startCommand(0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private int lastCode() {
        assertEquals(7, answers.get(answers.size() - 1).getIntExtra("REQUEST_CODE", 0));
        return answers.get(answers.size() - 1).getIntExtra("RESULT_CODE", 0);
    }

    @Test
    public void thePartnerGetsTheWvaAddressOnceTheLinkForms() throws Exception {
        // The office's WVA truck, which the driver picks at the start.
        DriverVehicle.chooseTruck(LoggedInDriver.login("driver@example.com", 41L), "T-9", "", EldDeviceType2.DigiWVA,
                "00:40:9D:11:22:33", false, EldConfigParam.getPassword(), "wva-secret");

        ServiceController<SolnoNiaConnectionService> service = connect("T-9");
        // The system reports the Wi-Fi Direct group formed, the WVA as its owner.
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.groupOwnerAddress = InetAddress.getByName("192.0.2.7");
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, group));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, lastCode());
        assertEquals("192.0.2.7", answers.get(answers.size() - 1).getStringExtra("WVA_IP"));
        assertEquals("wva-secret", answers.get(answers.size() - 1).getStringExtra("WVA_ADMIN__PASSWD"));
        service.destroy();
    }

    @Test
    public void badRequestsAnswerTheirCodes() {
        // No driver has signed in on this device.
        connect("T-9");
        assertEquals(1, lastCode());

        SignedIn.driver("driver@example.com", 41L);
        connect(null);
        assertEquals(72, lastCode());
        connect("T-404");
        assertEquals(72, lastCode());
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        connect("T-9");
        assertEquals(73, lastCode());
    }
}
