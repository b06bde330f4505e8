package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import io.reactivex.Observer;

/**
 * Base of the Bluetooth LE readers: start opens a GATT connection to the device with the
 * subclass's callback, which discovers the services and turns notifications into vehicle data;
 * stop closes it.
 */
public abstract class BaseBleDataReader extends AbstractVbusManager {

    private final BluetoothDevice device;
    private volatile BluetoothGatt gatt;

    public BaseBleDataReader(Context appContext, AppPreferences devicePrefs, IUserSession userSession,
                             Handler workerHandler, IAsset selectedVehicle, String managerName,
                             BluetoothDevice device, Observer<VbusData> vbusDataObserver,
                             ConnectionErrorListener errorHandler) {
        super(appContext, devicePrefs, userSession, workerHandler, selectedVehicle, managerName,
                vbusDataObserver, errorHandler);
        this.device = device;
    }

    protected abstract BluetoothGattCallback getGattCallback();

    public final BluetoothDevice getDevice() {
        return device;
    }

    /** The open GATT connection, null before start and after stop. */
    public final BluetoothGatt getGatt() {
        return gatt;
    }

    public final BluetoothGatt getGattCallbackGatt() {
        return gatt;
    }

    @Override
    public void start() {
        gatt = device.connectGatt(getContext(), false, getGattCallback());
    }

    @Override
    public void stop() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        super.stop();
    }
}
