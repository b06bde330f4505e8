/*
 * Device stand-in: the ValdeLin CMF service app of an MDT7 / V-Series tablet, which hands the
 * LMU's data to other apps by broadcasts (extra com.valdelin.mdt.cmf.extra.DATA_NAME): it answers
 * REQUEST_LMU_CONNECT_STATUS with RECEIVED_LMU_CONNECT_STATUS (CmfConnectionStatus), and
 * sendLmuEvent / sendVin broadcast RECEIVED_LMU_EVENT (CmfLmuEvent with the accumulators) and
 * ACTION_RECEIVED_APP_MSG (CmfAppMsg "VIN:...\0"). It is not the vendor's service.
 */
package com.solnonia.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.valdelin.mdt.cmfapi.CmfAppMsg;
import com.valdelin.mdt.cmfapi.CmfConnectionStatus;
import com.valdelin.mdt.cmfapi.CmfLmuEvent;

public class CmfServiceStandIn {

    static final String ACTION = "com.valdelin.mdt.cmf.action.";
    static final String EXTRA = "com.valdelin.mdt.cmf.extra.DATA_NAME";

    public volatile boolean lmuConnected = true;

    private final Context context;
    private final BroadcastReceiver statusRequests = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            CmfConnectionStatus status = new CmfConnectionStatus();
            status.setConnectedToLmu(lmuConnected);
            send("RECEIVED_LMU_CONNECT_STATUS", status);
        }
    };

    public CmfServiceStandIn(Context context) {
        this.context = context;
        context.registerReceiver(statusRequests, new IntentFilter(ACTION + "REQUEST_LMU_CONNECT_STATUS"));
    }

    public void stop() {
        context.unregisterReceiver(statusRequests);
    }

    /**
     * One LMU event: device time (epoch seconds), position in 1e-7 degrees and the accumulators as
     * the LMU is configured to report them.
     */
    public void sendLmuEvent(long epochSeconds, int latitude, int longitude, int[] accums) {
        CmfLmuEvent event = new CmfLmuEvent();
        event.setUpdateTime(epochSeconds);
        event.setLatitude(latitude);
        event.setLongitude(longitude);
        event.setAccums(accums);
        event.setAccumCountAndFmt((byte) (accums.length & 0x3F));
        send("RECEIVED_LMU_EVENT", event);
    }

    public void sendVin(String vin) {
        send("ACTION_RECEIVED_APP_MSG", new CmfAppMsg(("VIN:" + vin + "\0").getBytes()));
    }

    private void send(String action, Parcelable data) {
        context.sendBroadcast(new Intent(ACTION + action).putExtra(EXTRA, data));
    }
}
