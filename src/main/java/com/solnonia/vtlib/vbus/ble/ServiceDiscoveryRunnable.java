/*
 * Wraps a BluetoothGatt so that its discoverServices call can be posted as a Runnable, for example
 * to a Handler; instances come from create.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothGatt;

final class ServiceDiscoveryRunnable implements Runnable {
    private final BluetoothGatt gatt;

    private ServiceDiscoveryRunnable(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    static Runnable create(BluetoothGatt gatt) {
        return new ServiceDiscoveryRunnable(gatt);
    }

    @Override
    public void run() {
        gatt.discoverServices();
    }
}
