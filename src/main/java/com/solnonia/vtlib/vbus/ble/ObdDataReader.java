/*
 * Keeps at most one GATT link, in the volatile gatt field that start sets and stop clears. A
 * connection leads to service discovery, so MESSAGE_READY reaches deviceHandler only after both
 * steps succeed. connect must run before sendRequest has a link to write to. Link events go to the
 * handler given to connect; request failures go to the handler passed with each request.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import io.reactivex.Observer;

/**
 * Reader of the Geometris OBD device over Bluetooth LE (BleScanConnection). connect opens the GATT
 * link and reports to the connection's handler: {@link #MESSAGE_READY} once the OBD service is
 * found, {@link #MESSAGE_DISCONNECTED} when the link drops. sendRequest writes a request
 * (command code, then payload) to the OBD service and reports a failed write to the reply handler
 * as {@link #MESSAGE_REQUEST_FAILED} with the request id. The device's measurement format is not
 * defined by the app, so no vehicle fields are decoded from its answers.
 */
public class ObdDataReader extends AbstractVbusManager {

    /**
     * These are the Message.what values the handlers switch on, so they must stay distinct.
     */
    public static final int MESSAGE_READY = 2;
    public static final int MESSAGE_DISCONNECTED = 4;
    public static final int MESSAGE_REQUEST_FAILED = 5;
    /**
     * Bundle key that carries a failed request's clientRequestId in the MESSAGE_REQUEST_FAILED
     * message.
     */
    public static final String CLIENT_REQUEST_ID = "CLIENTREQUESTID";

    public enum ObdCommand {
        /**
         * Its code, 1, is the only serviceCode for which sendRequest writes anything; any other
         * serviceCode is reported as failed.
         */
        OBD_SERVICE(1),
        OBD_MEASUREMENT(2);

        private final int code;

        ObdCommand(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private BluetoothDevice device;
    private Handler deviceHandler;
    /**
     * Only start sets it and only stop clears it. Each method reads it once into a local, so the
     * value can't become null between the check and the use.
     */
    private volatile BluetoothGatt gatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // getService can only find the OBD service after discovery finishes, so READY waits
            // for onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifyDevice(MESSAGE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A device that connects but lacks the OBD service is reported the same way as a
            // dropped link.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && g.getService(BleConstants.Services.OBD_SERVICE.getUuid()) != null) {
                notifyDevice(MESSAGE_READY);
            } else {
                notifyDevice(MESSAGE_DISCONNECTED);
            }
        }
    };

    public ObdDataReader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                         Handler workerHandler, IAsset selectedVehicle, String managerName,
                         Observer<VbusData> vbusDataObserver, ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                vbusDataObserver, errorHandler);
    }

    /** Replaces the record being filled; null starts an empty one. */
    public void setVbusData(VbusData vbusData) {
        setCurrentData(vbusData == null ? createEmptyData() : vbusData);
    }

    /**
     * Both fields are stored before start runs, because start opens nothing while device is null
     * and events have nowhere to go while deviceHandler is null.
     */
    public void connect(BluetoothDevice device, Handler deviceHandler) {
        this.device = device;
        this.deviceHandler = deviceHandler;
        start();
    }

    @Override
    public void start() {
        // Opens a link only when none is held, so repeated starts don't stack connections. Because
        // gatt is cleared only in stop, a dropped link is replaced only after stop has run.
        if (gatt == null && device != null) {
            gatt = device.connectGatt(getContext(), false, gattCallback);
        }
    }

    @Override
    public void stop() {
        BluetoothGatt g = gatt;
        // Clearing the field before closing makes a concurrent sendRequest or start see no link,
        // rather than one being torn down.
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        super.stop();
    }

    public void sendRequest(int clientRequestId, int serviceCode, int commandCode, Handler replyHandler,
                            byte[] payload) {
        BluetoothGatt g = gatt;
        boolean sent = false;
        if (g != null && serviceCode == ObdCommand.OBD_SERVICE.getCode()) {
            BluetoothGattService service = g.getService(BleConstants.Services.OBD_SERVICE.getUuid());
            BluetoothGattCharacteristic target = null;
            if (service != null) {
                // Writes go to the first characteristic of the service that allows a write, with
                // or without a response.
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        target = c;
                        break;
                    }
                }
            }
            if (target != null) {
                // The request is the command byte followed by the payload. For example,
                // commandCode 2 with payload {0x10, 0x20} gives {0x02, 0x10, 0x20}, and a null
                // payload gives just {0x02}. The cast keeps only the low 8 bits, so 258 is also
                // sent as 0x02.
                byte[] request = new byte[1 + (payload == null ? 0 : payload.length)];
                request[0] = (byte) commandCode;
                if (payload != null) {
                    System.arraycopy(payload, 0, request, 1, payload.length);
                }
                target.setValue(request);
                // A true result means the write was started, not that the device answered.
                sent = g.writeCharacteristic(target);
            }
        }
        // Only a failure to send is reported; when replyHandler is null, the failure goes
        // unreported.
        if (!sent && replyHandler != null) {
            Message m = replyHandler.obtainMessage(MESSAGE_REQUEST_FAILED);
            Bundle b = new Bundle();
            b.putInt(CLIENT_REQUEST_ID, clientRequestId);
            m.setData(b);
            replyHandler.sendMessage(m);
        }
    }

    private void notifyDevice(int what) {
        // Events raised before connect has set a handler are dropped.
        Handler h = deviceHandler;
        if (h != null) {
            h.sendEmptyMessage(what);
        }
    }
}
