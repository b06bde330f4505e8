/*
 * Reads vehicle data from a Bluetooth LE device over GATT. start goes on to the base class only
 * once the device is bonded; otherwise it asks for a bond, and a bond-state receiver posts start
 * again to the worker handler when bonding completes. Once connected, the GATT callback discovers
 * services and reads characteristics 0 through 12 of the second service into gattData. It then
 * turns on notifications for characteristics 0, 4 and 10, one descriptor write at a time.
 * Notifications update gattData, and every third one starts a new read pass from index 1; the end
 * of each such pass posts parseGattData to the worker handler, which fills the current record and
 * runs processData. A disconnect removes the bond and reports a connection error.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observer;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;
import com.solnonia.vtlib.vbus.utils.VbusCharacteristic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class XirgoReader extends BaseBleDataReader {

    private static final String TAG = XirgoReader.class.getSimpleName();
    /**
     * 3 minutes, or 180000 ms: the delay before the fallback service discovery after connecting.
     */
    private static final Duration BOND_TIMEOUT = Duration.standardMinutes(3);
    /**
     * Entries are added in first-read order and found again by VbusCharacteristic equality
     * (contains and indexOf), so equality decides which entry a new value replaces. The list is
     * written by GATT callbacks and read by parseGattData on the worker handler.
     */
    private ArrayList<VbusCharacteristic> gattData = new ArrayList<>();
    /**
     * Set from the device's bond state at construction, set to true by the bond receiver, and set
     * to false by unpairDevice.
     */
    private boolean bonded = false;
    /**
     * new Handler() binds to the looper of the thread that builds the reader; it carries the
     * discovery delays and is emptied and nulled by stop.
     */
    private Handler handler;
    private boolean servicesDiscovered;

    /**
     * Registered in the constructor for every bond-state change and unregistered in stop.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @SuppressWarnings("MissingPermission")
        @Override
        public void onReceive(final Context context, Intent intent) {
            final BluetoothDevice changedDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts for other devices are ignored; a broadcast without a device extra is
            // handled as if it were for this device.
            if (changedDevice != null && !changedDevice.equals(getDevice())) {
                return;
            }
            // A missing bond-state extra gives ERROR, which falls to the last branch and requests
            // the bond again.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.ERROR);
            if (bondState == BluetoothDevice.BOND_BONDED) {
                Log.d("receiver", "Bonded");
                XirgoReader.this.bonded = true;
                // start runs on the worker handler rather than in the receiver; with bonded now
                // true it goes on to the base class start.
                XirgoReader.this.getWorkerHandler().post(
                        () -> XirgoReader.this.start());
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                Log.d("receiver", "bonding");
            } else {
                // Any state other than bonded or bonding, such as none, asks for a new bond, so a
                // failed bond is retried each time the state leaves bonding.
                XirgoReader.this.pairDevice(getDevice());
                Log.d("receiver", "gunna bond");
            }
        }

    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        // Read cursor into characteristics, running 0 to 12; a pass ends when the read at index 12
        // comes back.
        int characteristicIndex;
        // True only during the first full read pass after discovery, which adds entries to
        // gattData and is followed by notification setup rather than parsing.
        boolean collecting;
        int notifyCount = 0;
        List<Integer> notifyQueue = new ArrayList<>();
        boolean notifySetupDone;
        // True while a read pass or the notification setup is running, so notifications do not
        // start a second chain of GATT operations on top of it.
        boolean operationPending;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (gatt != null) {
                        Log.i("gattCallback", "Bluetooth LE Connected");

                        // The first discovery runs 2000 ms after connecting.
                        handler.postDelayed(gatt::discoverServices, 2000);

                        // Discover services again after the bond timeout if they were not found yet
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs after BOND_TIMEOUT and discovers services again
                                        // only if no earlier discovery found the second service.
                                        if (servicesDiscovered) {
                                            handler.removeMessages(0);
                                        } else {
                                            gatt.discoverServices();
                                        }
                                    }
                                }, BOND_TIMEOUT.getMillis());
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The crash logger gets a copy only in debug mode.
                    if (getDevicePrefs().isDebugMode()) {
                        CrashLogger.logMessage(TAG,"gattCallback Bluetooth LE Disconnected");
                    }
                    // unpairDevice also sets bonded to false, so the next start asks for a bond
                    // before connecting.
                    unpairDevice(getDevice());

                    // The error goes out on the worker handler; with manager name "X" the message
                    // is "Request time out. X connection will be reset.".
                    getWorkerHandler().post(() -> {
                                String errorMessage = String.format("Request time out. %s connection will be reset.",
                                        getManagerName());
                                getErrorHandler().onConnectionError(errorMessage, true);
                            }

                    );

                    break;
                default:
                    Log.e(TAG, "gattCallback Bluetooth LE unknown connection status");
                    if (getDevicePrefs().isDebugMode()) {
                        CrashLogger.logMessage(TAG, "gattCallback Bluetooth LE unknown connection status");
                    }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // At least two services are needed, and only the second one (index 1) is used; with
            // fewer services nothing is read and the fallback discovery may run later.
            if (gatt.getServices().size() > 1 && gatt.getServices().get(1) != null) {
                servicesDiscovered = true;
                characteristics = gatt.getServices().get(1).getCharacteristics();
                collecting = true;
                operationPending = true;
                notifySetupDone = false;
                characteristicIndex = 0;
                // The queue holds indexes into characteristics, which are taken from the front one
                // at a time.
                notifyQueue.add(0);
                notifyQueue.add(4);
                notifyQueue.add(10);
                // Reads are chained: each onCharacteristicRead issues the next one, so only one
                // read is outstanding at a time.
                readNextCharacteristic(gatt);
            } else {
                Log.e(TAG, "FAILED TO DISCOVER SERVICES");
            }
        }

        void enableNextNotification(BluetoothGatt gatt) {
            if (!notifyQueue.isEmpty()) {
                BluetoothGattCharacteristic characteristic = characteristics.get(notifyQueue.get(0));
                gatt.setCharacteristicNotification(characteristic, true);
                // 0x2902 is the standard Bluetooth Client Characteristic Configuration descriptor.
                // setCharacteristicNotification only turns on local delivery, and writing
                // ENABLE_NOTIFICATION_VALUE here turns notifications on at the device.
                BluetoothGattDescriptor descriptor =
                        characteristic.getDescriptor(
                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The entry is removed before the write, so the onDescriptorWrite for this write
                // moves on to the next entry.
                notifyQueue.remove(0);
                gatt.writeDescriptor(descriptor);
            } else {
                // Once the queue is empty, clearing the flag lets notifications start read passes.
                operationPending = false;
                Log.d("setNotify",
                        "GPS Info, Engine Status and ECM Status characteristics have all been set to notify upon changes");
            }
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not checked; the next entry is set up whatever the result.
            enableNextNotification(gatt);
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The new wrapper replaces the stored entry equal to it.
            VbusCharacteristic c = new VbusCharacteristic(characteristic);

            // Every third notification restarts reading the characteristics from the second one
            gattData.set(gattData.indexOf(c), c);
            // notifyCount cycles 0, 1, 2. For example, notifications 3, 6 and 9 each start a pass
            // at index 1 when no GATT operation is pending, so index 0 is read only in the first pass.
            if (notifyCount == 2) {
                // notifyCount resets only when a pass starts; while a pass is pending it stays at
                // 2, so the next notification tries again.
                if (!operationPending) {
                    operationPending = true;
                    characteristicIndex = 1;
                    readNextCharacteristic(gatt);
                    notifyCount = 0;
                }
            } else {
                notifyCount++;
            }
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            VbusCharacteristic c = new VbusCharacteristic(characteristic);
            // In the first pass, 13 reads (indexes 0 to 12) add one entry each to gattData unless
            // an equal entry is already there.
            if (collecting) {
                if (gattData.contains(c)) {
                    gattData.set(gattData.indexOf(c), c);
                } else {
                    gattData.add(c);
                }

                // Index 12 is the last one read, so the second service must have at least 13
                // characteristics.
                if (characteristicIndex == 12) {
                    collecting = false;
                    // operationPending stays true through the setup and is cleared only when the
                    // notify queue empties.
                    if (!notifySetupDone) {
                        enableNextNotification(gatt);
                        notifySetupDone = true;
                    }
                } else {
                    characteristicIndex++;
                    readNextCharacteristic(gatt);
                }
            } else {
                // Later passes only replace entries that the first pass added.
                gattData.set(gattData.indexOf(c), c);
                if (characteristicIndex == 12) {
                    operationPending = false;
                    // The live list is posted, not a copy, and it is parsed on the worker handler
                    // after this pass is done.
                    getWorkerHandler().post(() -> parseGattData(gattData));
                } else {
                    characteristicIndex++;
                    readNextCharacteristic(gatt);
                }
            }
        }

        void readNextCharacteristic(BluetoothGatt gatt) {
            gatt.readCharacteristic(characteristics.get(characteristicIndex));
        }
    };

    /**
     * Package-private, so only code in this package, such as the factory, can build it.
     */
    XirgoReader(Context context, AppPreferences devicePreferences, IUserSession userSession,
                      Handler workerHandler, IAsset selectedVehicle, String managerName,
                      BluetoothDevice device, Observer<VbusData> vbusDataSubject,
                      ConnectionErrorListener errorHandler) {
        super(context, devicePreferences, userSession, workerHandler, selectedVehicle, managerName,
                device, vbusDataSubject, errorHandler);

        handler = new Handler();
        servicesDiscovered = false;

        // Registered at construction, so bond changes are seen even before start.
        context.registerReceiver(
                bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        if (device != null) {
            // With a null device, bonded stays false.
            bonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
        }
    }

    @Override
    public void start() {
        if (bonded) {
            super.start();

        } else {
            pairDevice(getDevice());
        }
    }

    @Override
    protected BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    @SuppressWarnings("MissingPermission")
    private void pairDevice(BluetoothDevice device) {
        try {
            // createBond is called by reflection; any failure is only logged, and no bond-state
            // broadcast can then be expected.
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("pair Device", "createBond failed", e);
        }
    }

    @SuppressWarnings("MissingPermission")
    private void unpairDevice(BluetoothDevice device) {
        try {
            // Cleared before the reflective call, so bonded is false even when removeBond fails.
            bonded = false;
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("UnBond Device", "removeBond failed", e);
        }
    }

    private void parseGattData(List<VbusCharacteristic> data) {
        for (VbusCharacteristic characteristic : data) {
            try {
                // Each field comes from the text after the first colon of a line: a line
                // "RPM:1500" gives "1500". A line without a colon is used whole, since indexOf
                // gives -1 and the substring starts at 0.
                String[] values = characteristic.getValue().split("\\n");
                // The record's timestamp is reset for every characteristic, including types the
                // switch ignores.
                getCurrentData().setTimestamp(DateTime.now());
                switch (characteristic.getType()) {
                    case VIN:
                        String vinValue = values[0].substring(values[0].indexOf(":") + 1);
                        getCurrentData().setVin(vinValue.trim());
                        break;
                    case VEHICLE_SPEED:

                        String vehicleSpeedValue =
                                values[0].substring(values[0].indexOf(":") + 1);
                        getCurrentData().setSpeed(Double.parseDouble(vehicleSpeedValue));
                        getCurrentData().setSpeedTimestamp(DateTime.now());
                        break;

                    case RPM:
                        String rpmValue = values[0].substring(values[0].indexOf(":") + 1);
                        getCurrentData().setRpm(Double.valueOf(rpmValue));
                        getCurrentData().setRpmTimestamp(DateTime.now());
                        break;
                    case ENGINE_HOURS:
                        String engineHoursValue =
                                values[0].substring(values[0].indexOf(":") + 1);
                        getCurrentData().setEngineHours(Double.valueOf(engineHoursValue));
                        getCurrentData().setEngineHoursTimestamp(DateTime.now());
                        break;
                    case TRUE_ODOMETER:
                        String totalOdometerValue =
                                values[0].substring(values[0].indexOf(":") + 1);
                        getCurrentData().setOdometer(Double.parseDouble(totalOdometerValue));
                        getCurrentData().setOdometerTimestamp(DateTime.now());
                        break;
                    case GPS_INFO:
                        // GPS reads its second and third lines; a value with fewer lines throws,
                        // and the catch below skips it.
                        String latValue = values[1].substring(values[1].indexOf(":") + 1);
                        String lonValue = values[2].substring(values[2].indexOf(":") + 1);

                        getCurrentData().setLatitude(Double.valueOf(latValue));
                        getCurrentData().setLongitude(Double.valueOf(lonValue));

                        getCurrentData().setGpsTime(DateTime.now());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e("Error With Xirgo Data: ", characteristic.toString());
            }
        }
        // processData runs once per parse, after all characteristics have been applied.
        setCurrentData(processData(getCurrentData()));
    }

    @Override
    public void stop() {
        // The bond is removed first, so a later start must pair again.
        unpairDevice(getDevice());
        if (handler != null) {
            // Drops the pending discovery callbacks, so none of them runs after stop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        getContext().unregisterReceiver(bondReceiver);
        super.stop();
    }
}
