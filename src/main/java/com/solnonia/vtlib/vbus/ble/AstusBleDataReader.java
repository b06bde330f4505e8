/*
 * Reads vehicle data from a Bluetooth LE device and feeds it into the base reader's current
 * VbusData. After connecting, it discovers services, picks the write, notify and optional config
 * characteristics from three UUID families, writes a config string if needed, enables
 * notifications, sends one identity request, and then polls every two seconds. GATT steps are
 * chained through the callbacks, each one waiting for the previous completion. Notification bytes
 * build up in a buffer that extractFrames splits into CRC-checked frames, which the worker handler
 * parses either as a serial number or as timestamp, odometer, engine hours, fuel and status
 * values.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observer;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Frame layout, used for both requests and responses: byte 0 is the start byte 0xEB, bytes 2-3
 * hold the big-endian payload length, bytes 4-5 are a CRC of bytes 0-3, then come the payload and
 * a 2-byte CRC of the payload.
 */
public final class AstusBleDataReader extends BaseBleDataReader {
    private final byte dataResponseCode;
    private final Duration scanPeriod;
    private final String logTag;
    private final int headerSize;
    private final int lengthFieldSize;
    private final int checksumSize;
    private final int trailerSize;
    private final int preambleSize;
    private final int minFrameSize;
    private final byte frameStartByte;
    private final int headerLength;
    private final UUID legacyServiceUuid;
    private final UUID notifyUuid;
    private final UUID dataRequestUuid;
    private final UUID deviceServiceUuid;
    private final UUID nordicUartServiceUuid;
    private final UUID nordicUartNotifyUuid;
    private final UUID nordicUartWriteUuid;
    private final UUID nordicUartSpareUuid;
    private final UUID vendorServiceUuid;
    private final UUID vendorNotifyUuid;
    private final UUID vendorWriteUuid;
    private final UUID vendorConfigUuid;
    /**
     * Holds notification bytes not yet taken as frames. A frame may span several notifications,
     * and bytes leave the front only when they are skipped or consumed.
     */
    private ArrayList<Byte> buffer;
    /**
     * Poll timer started once notifications are enabled. It is disposed in destroy.
     */
    private io.reactivex.disposables.Disposable subscription;
    /**
     * These three are filled in onServicesDiscovered from whichever UUID family the device
     * exposes. configCharacteristic stays null on devices without the vendor config UUID, which
     * skips the config write.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic dataRequestCharacteristic;
    private BluetoothGattCharacteristic configCharacteristic;
    /**
     * Payload code of the periodic poll. dataResponseCode (2) is sent once as the first request
     * and also marks incoming frames that go to parseIdentity.
     */
    private final byte pollRequestCode;
    private final int epochOffset;
    private final double valueScale;
    /**
     * True only after a successful discovery. The delayed retry posted on connect reads it.
     */
    private boolean servicesDiscovered;
    private final BluetoothGattCallback gattCallback;

    @Override
    protected BluetoothGattCallback getGattCallback() {
        return this.gattCallback;
    }

    public AstusBleDataReader(Context appContext, AppPreferences devicePreferences, IUserSession userSession,
                               Handler workerHandler, IAsset selectedVehicle, String managerName,
                               BluetoothDevice btDevice,
                               Observer<VbusData> vbusDataObserver,
                               ConnectionErrorListener errorHandler) {
        super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, btDevice,
            vbusDataObserver, errorHandler);
        this.logTag = "AstusBleDataReader";
        // 3 minutes, i.e. a delay of 180000 ms before the single discovery retry.
        this.scanPeriod = Duration.standardMinutes(3);
        this.pollRequestCode = 1;
        this.dataResponseCode = 2;
        this.headerLength = 8;
        this.legacyServiceUuid = UUID.fromString("0003abcd-0000-1000-8000-00805f9b0131");
        this.notifyUuid = UUID.fromString("00031234-0000-1000-8000-00805F9B0130");
        this.dataRequestUuid = UUID.fromString("00031234-0000-1000-8000-00805F9B0131");
        this.deviceServiceUuid = UUID.fromString("00031234-0000-1000-8000-00805F9B0132");
        this.nordicUartServiceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        this.nordicUartNotifyUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        this.nordicUartWriteUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
        this.nordicUartSpareUuid = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
        this.vendorServiceUuid = UUID.fromString("ba920001-d666-4d59-b141-05960b3a4ff7");
        this.vendorNotifyUuid = UUID.fromString("ba920003-d666-4d59-b141-05960b3a4ff7");
        this.vendorWriteUuid = UUID.fromString("ba920002-d666-4d59-b141-05960b3a4ff7");
        this.vendorConfigUuid = UUID.fromString("ba920004-d666-4d59-b141-05960b3a4ff7");
        this.frameStartByte = (byte) 0xEB;
        this.headerSize = 4;
        this.lengthFieldSize = 2;
        this.checksumSize = 2;
        this.trailerSize = 2;
        // 4 header bytes plus their 2-byte CRC gives 6. minFrameSize is 6 + 2 + 2 = 10, the size
        // of a frame with a 2-byte payload such as a poll request.
        this.preambleSize = headerSize + lengthFieldSize;
        this.minFrameSize = preambleSize + checksumSize + trailerSize;
        this.buffer = new ArrayList<>();
        // Seconds added to the device's 30-bit timestamp in parseDataFrame before it is converted
        // to milliseconds.
        this.epochOffset = 1230768000;
        this.valueScale = 8.381903171539307E-8;
        this.gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.i("onConnectionStateChange", "Status: " + status);
                // The connecting and disconnecting states fall to default and are only logged.
                switch (newState) {
                    // A drop is not retried here. It is reported to errorHandler on the worker
                    // handler with the reset flag set to true.
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (getDevicePrefs().isDebugMode()) {
                            CrashLogger.logMessage(AstusBleDataReader.this.logTag, "gattCallback Bluetooth LE Disconnected");
                        }
                        workerHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                errorHandler.onConnectionError(String.format("Request time out. %s connection will be reset.", managerName), true);
                            }
                        });
                        return;
                    case BluetoothProfile.STATE_CONNECTED:
                        if (gatt != null) {
                            gatt.discoverServices();
                            // Retry service discovery if it has not completed within the scan period
                            workerHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    // The retry runs once and never reposts itself, so each
                                    // connect event causes at most one extra discovery.
                                    if (AstusBleDataReader.this.servicesDiscovered) {
                                        workerHandler.removeCallbacks(this);
                                    } else {
                                        gatt.discoverServices();
                                    }
                                }
                            }, AstusBleDataReader.this.scanPeriod.getMillis());
                            return;
                        }
                        return;
                    default:
                        Log.e(AstusBleDataReader.this.logTag, "gattCallback Bluetooth LE unknown connection status");
                        if (getDevicePrefs().isDebugMode()) {
                            CrashLogger.logMessage(AstusBleDataReader.this.logTag, "gattCallback Bluetooth LE unknown connection status");
                        }
                        return;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // This is set only on success, so after a failure the delayed retry discovers again.
                AstusBleDataReader.this.servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS;
                // Characteristics are matched by UUID across all services. Any family's write UUID
                // becomes the request characteristic and any notify UUID the notify
                // characteristic; if several are present, the last one iterated wins.
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid = characteristic.getUuid();
                        if (Objects.equals(uuid, AstusBleDataReader.this.dataRequestUuid)) {
                            AstusBleDataReader.this.dataRequestCharacteristic = characteristic;
                        } else if (Objects.equals(uuid, AstusBleDataReader.this.nordicUartWriteUuid)) {
                            AstusBleDataReader.this.dataRequestCharacteristic = characteristic;
                        } else if (Objects.equals(uuid, AstusBleDataReader.this.vendorWriteUuid)) {
                            AstusBleDataReader.this.dataRequestCharacteristic = characteristic;
                        } else if (Objects.equals(uuid, AstusBleDataReader.this.notifyUuid)) {
                            AstusBleDataReader.this.notifyCharacteristic = characteristic;
                        } else if (Objects.equals(uuid, AstusBleDataReader.this.nordicUartNotifyUuid)) {
                            AstusBleDataReader.this.notifyCharacteristic = characteristic;
                        } else if (Objects.equals(uuid, AstusBleDataReader.this.vendorNotifyUuid)) {
                            AstusBleDataReader.this.notifyCharacteristic = characteristic;
                        } else if (Objects.equals(uuid, AstusBleDataReader.this.vendorConfigUuid)) {
                            AstusBleDataReader.this.configCharacteristic = characteristic;
                        }
                    }
                }
                // With a config characteristic, the config write goes first and notification setup
                // waits for onCharacteristicWrite. Android GATT handles one outstanding operation
                // at a time, so issuing both at once could lose one.
                if (AstusBleDataReader.this.configCharacteristic != null) {
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = AstusBleDataReader.this.configCharacteristic;
                    if (bluetoothGattCharacteristic != null) {
                        // Fixed configuration string, sent as UTF-8 bytes.
                        byte[] bytes = "9600,8,0,1,0".getBytes(kotlin.text.Charsets.UTF_8);
                        bluetoothGattCharacteristic.setValue(bytes);
                    }
                    gatt.writeCharacteristic(AstusBleDataReader.this.configCharacteristic);
                } else if (AstusBleDataReader.this.notifyCharacteristic != null) {
                    // Notifications need both the local setCharacteristicNotification call and
                    // ENABLE_NOTIFICATION_VALUE written to the device's standard Client
                    // Characteristic Configuration descriptor (0x2902).
                    gatt.setCharacteristicNotification(AstusBleDataReader.this.notifyCharacteristic, true);
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = AstusBleDataReader.this.notifyCharacteristic;
                    BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic != null ? bluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) : null;
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    gatt.writeDescriptor(descriptor);
                } else {
                    // The device has neither a config nor a notify characteristic, so nothing more
                    // is written and no data arrives on this connection.
                    if (devicePreferences.isDebugMode()) {
                        CrashLogger.logMessage(AstusBleDataReader.this.logTag, "BLE device not recognized");
                    }
                    Log.e(AstusBleDataReader.this.logTag, "BLE device not recognized");
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Every write completes here, both the config write and each poll, so a failure of
                // either is logged under the same message.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(AstusBleDataReader.this.logTag, "Failed to write dataRequest");
                    if (AstusBleDataReader.this.getDevicePrefs().isDebugMode()) {
                        CrashLogger.logMessage(AstusBleDataReader.this.logTag, "Failed to write dataRequese");
                    }
                }
                // Only completion of the config write moves on to enabling notifications, and it
                // does so whatever the status. Poll write completions stop here.
                if (Objects.equals(characteristic, AstusBleDataReader.this.configCharacteristic)) {
                    BluetoothGattDescriptor descriptor;
                    if (gatt != null) {
                        gatt.setCharacteristicNotification(AstusBleDataReader.this.notifyCharacteristic, true);
                    }
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = AstusBleDataReader.this.notifyCharacteristic;
                    descriptor = bluetoothGattCharacteristic != null ? bluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) : null;
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    if (gatt != null) {
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    CrashLogger.logMessage(AstusBleDataReader.this.logTag, "Failed to notify on read characteristic");
                }
                // Only the notify descriptor's completion starts the request phase, even after a
                // failed write, whose status is only logged.
                if (Objects.equals(descriptor != null ? descriptor.getCharacteristic() : null, AstusBleDataReader.this.notifyCharacteristic)) {
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = AstusBleDataReader.this.dataRequestCharacteristic;
                    if (bluetoothGattCharacteristic != null) {
                        // The first request carries dataResponseCode (2), the same payload code
                        // that extractFrames routes to parseIdentity.
                        bluetoothGattCharacteristic.setValue(AstusBleDataReader.this.buildPollRequest(AstusBleDataReader.this.dataResponseCode));
                        if (gatt != null) {
                            gatt.writeCharacteristic(bluetoothGattCharacteristic);
                        }
                    }
                    // Observable.interval first fires two seconds after subscribing, so the
                    // request written above goes out before the first poll.
                    scheduleDataRequest();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                ArrayList list = AstusBleDataReader.this.buffer;
                byte[] value = characteristic.getValue();
                // Notifications can split a frame or carry more than one, so framing works on the
                // whole accumulated buffer rather than on each value.
                list.addAll(kotlin.collections.ArraysKt.toList(value));
                AstusBleDataReader.this.extractFrames();
            }

            // Sends a poll request every two seconds
            private void scheduleDataRequest() {
                // Interval ticks arrive on RxJava's computation scheduler, so polls are written
                // from that thread using the gatt returned by getGatt(). A null request
                // characteristic or gatt silently skips the tick.
                AstusBleDataReader.this.subscription = io.reactivex.Observable.interval(2L, TimeUnit.SECONDS)
                    .doOnNext(new io.reactivex.functions.Consumer<Long>() {
                        @Override
                        public final void accept(Long tick) {
                            BluetoothGattCharacteristic characteristic = AstusBleDataReader.this.dataRequestCharacteristic;
                            if (characteristic != null) {
                                characteristic.setValue(AstusBleDataReader.this.buildPollRequest(AstusBleDataReader.this.pollRequestCode));
                                BluetoothGatt gatt = AstusBleDataReader.this.getGatt();
                                if (gatt != null) {
                                    gatt.writeCharacteristic(characteristic);
                                }
                            }
                        }
                    })
                    .subscribe();
            }
        };
    }

    private byte[] buildPollRequest(byte code) {
        // Ten bytes: start byte 0xEB, byte 1, length 0x0002, two fixed bytes in the
        // header-checksum slot, payload {code, 1}, and the payload CRC filled in below. That is 6
        // + 2 + 2 = 10.
        byte[] request = new byte[]{(byte) 235, (byte) 1, (byte) 0, (byte) 2, (byte) 9, (byte) 71, code, (byte) 1, (byte) 0, (byte) 0};
        // The CRC covers only the two payload bytes at indexes 6-7, the same range extractFrames
        // checks on incoming frames.
        byte[] checksum = computeChecksum(request, 6, 2);
        request[8] = checksum[0];
        request[9] = checksum[1];
        return request;
    }

    // Takes complete, checksum-valid frames off the front of the receive buffer
    private void extractFrames() {
        // Runs only while more than minFrameSize (10) bytes are buffered. It stops early when the
        // length field asks for more bytes than have arrived and resumes on the next notification.
        while (buffer.size() > minFrameSize) {
            Byte firstByte = buffer.get(0);
            byte b = frameStartByte;
            // Bytes before a 0xEB start byte are dropped one at a time to regain frame alignment.
            if (firstByte == null || firstByte != b) {
                buffer.remove(0);
            } else {
                int fromIndex;
                int toIndex;
                byte[] data = kotlin.collections.CollectionsKt.toByteArray(buffer);
                // The whole buffer is copied to an array, and temp holds its first six bytes: the
                // four header bytes and their CRC.
                byte[] temp = Arrays.copyOfRange(data, 0, preambleSize);
                // A 0xEB that occurs inside payload data fails this header CRC, and dropping just
                // that byte lets the search go on from the next one.
                if (!verifyChecksum(temp, 0, headerSize)) {
                    buffer.remove(0);
                } else {
                    // The payload length is the signed big-endian short in bytes 2-3. Raw values
                    // above 32767 read as negative and are handled like a bad start byte.
                    short length = ByteBuffer.wrap(temp, 2, 2).order(ByteOrder.BIG_ENDIAN).getShort();
                    if (length < 0) {
                        buffer.remove(0);
                        continue;
                    }
                    // Example: length 24 needs 6 + 24 + 2 = 32 bytes. With fewer, the loop ends
                    // and the bytes stay buffered.
                    if (buffer.size() < preambleSize + length + trailerSize) {
                        break;
                    }
                    fromIndex = 0;
                    toIndex = preambleSize + length + trailerSize;
                    final byte[] frame = Arrays.copyOfRange(data, fromIndex, toIndex);
                    // The payload CRC covers frame[6, 6 + length) and is compared with the frame's
                    // last two bytes.
                    if (verifyChecksum(frame, preambleSize, length)) {
                        // The first payload byte selects the parser: 2 means identity, any other
                        // value is treated as a data frame. Parsing runs on the worker handler,
                        // and frame is its own copy, so later buffer changes cannot affect it.
                        if (frame[6] == dataResponseCode) {
                            getWorkerHandler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    AstusBleDataReader.this.parseIdentity(frame);
                                }
                            });
                        } else {
                            getWorkerHandler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    AstusBleDataReader.this.parseDataFrame(frame);
                                }
                            });
                        }
                        // Removes exactly the consumed frame and keeps any following bytes for the
                        // next pass.
                        discardBytes(preambleSize + length + trailerSize);
                    } else {
                        // On a payload CRC mismatch only the start byte is dropped, so a valid
                        // frame that begins inside this one can still be found.
                        buffer.remove(0);
                    }
                }
            }
        }
    }

    private void parseIdentity(byte[] data) {
        byte[] firmwareBytes = Arrays.copyOfRange(data, this.headerLength, this.headerLength + 17);
        new String(firmwareBytes, kotlin.text.Charsets.UTF_8);
        // The serial number occupies bytes 25-41. copyOfRange pads with zero bytes when the frame
        // is shorter than 42 bytes, and those zeros end up in the string.
        byte[] serialBytes = Arrays.copyOfRange(data, this.headerLength + 17, this.headerLength + 34);
        String serial = new String(serialBytes, kotlin.text.Charsets.UTF_8);
        getCurrentData().setSerialNumber(serial);
    }

    private void parseDataFrame(byte[] data) {
        // The last field read is the status byte at index 29, so a data frame needs at least 30
        // bytes.
        if (data.length < 30) {
            Log.e(this.logTag, "Data frame too short: " + data.length);
            return;
        }
        byte[] buf = Arrays.copyOfRange(data, 8, 12);
        // Bytes 8-11 are read big-endian. The mask keeps the low 30 bits as seconds, epochOffset
        // is added, and the sum is multiplied by 1000. The long mask keeps this in long
        // arithmetic, so it cannot overflow. Example: raw 0x40000064 masks to 100, giving (100 +
        // 1230768000) * 1000 = 1230768100000 ms.
        long timestampMs = 1000 * ((ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN).getInt() & 1073741823L) + this.epochOffset);
        getCurrentData().setTimestamp(new DateTime(timestampMs));

        VbusData odometerData = getCurrentData();
        byte[] odometerBytes = Arrays.copyOfRange(data, 12, 16);
        // Bytes 12-15 as a signed big-endian int divided by 1000; raw 123456 gives 123.456.
        double odometerKm = (double) ByteBuffer.wrap(odometerBytes).order(ByteOrder.BIG_ENDIAN).getInt() / 1000.0D;
        odometerData.setOdometer(Double.valueOf(odometerKm));
        // Odometer, engine hours, speed and heading are stamped with the phone's current time,
        // while the reading as a whole carries the device timestamp.
        getCurrentData().setOdometerTimestamp(DateTime.now());

        VbusData engineHoursData = getCurrentData();
        byte[] engineHoursBytes = Arrays.copyOfRange(data, 16, 20);
        // Bytes 16-19 divided by 3600; raw 7200 gives 2.0.
        double engineHours = (double) ByteBuffer.wrap(engineHoursBytes).order(ByteOrder.BIG_ENDIAN).getInt() / 3600.0D;
        engineHoursData.setEngineHours(Double.valueOf(engineHours));
        getCurrentData().setEngineHoursTimestamp(DateTime.now());

        byte[] fuelLevelBytes = Arrays.copyOfRange(data, 20, 24);
        long rawFuelLevel = ByteBuffer.wrap(fuelLevelBytes).order(ByteOrder.BIG_ENDIAN).getInt();
        // Fuel level (bytes 20-23) and fuel used (bytes 24-27) are both signed ints scaled by the
        // same valueScale.
        double fuelLevel = (double) rawFuelLevel * this.valueScale;
        byte[] fuelUsedBytes = Arrays.copyOfRange(data, 24, 28);
        long fuelUsedRaw = ByteBuffer.wrap(fuelUsedBytes).order(ByteOrder.BIG_ENDIAN).getInt();
        double fuelUsed = (double) fuelUsedRaw * this.valueScale;
        // A scaled value of exactly zero is stored as null rather than 0.
        getCurrentData().setFuelLevel(fuelLevel != 0.0D ? Double.valueOf(fuelLevel) : null);
        getCurrentData().setFuelUsed(fuelUsed != 0.0D ? Double.valueOf(fuelUsed) : null);
        // The received time is the device timestamp from bytes 8-11, not the phone clock.
        getCurrentData().setReceivedTimestamp(new DateTime(timestampMs));

        int status = data[29];
        // Byte 29 is a status byte. An odd value sets speed to 1000 and an even value to 0;
        // heading is 10 when status / 2 is odd, else 0. Example: 3 gives speed 1000 and heading
        // 10, while 2 gives speed 0 and heading 10.
        getCurrentData().setSpeed(status % 2 == 0 ? Double.valueOf(0.0D) : Double.valueOf(1000.0D));
        getCurrentData().setSpeedTimestamp(DateTime.now());
        getCurrentData().setHeading(status / 2 % 2 == 0 ? Double.valueOf(0.0D) : Double.valueOf(10.0D));
        getCurrentData().setHeadingTimestamp(DateTime.now());

        // The result of processData replaces the current data object, so later frames build on the
        // processed values.
        VbusData processed = this.processData(getCurrentData());
        setCurrentData(processed);
    }

    private void discardBytes(int count) {
        // IntRange is inclusive, so this keeps indexes count through size - 1. When count equals
        // size the range is empty and the buffer ends up empty.
        List remainingBytes = kotlin.collections.CollectionsKt.slice(this.buffer, new kotlin.ranges.IntRange(count, this.buffer.size() - 1));
        this.buffer.clear();
        this.buffer.addAll(kotlin.collections.CollectionsKt.toList(remainingBytes));
    }

    // 16-bit CRC (initial value 0xFFFF) over data[startIndex, startIndex + length), returned big-endian
    private byte[] computeChecksum(byte[] data, int startIndex, int length) {
        // The CRC starts at 0xFFFF. The masks keep int arithmetic within 16 bits, since the left
        // shifts would otherwise carry into higher bits.
        int crc = 65535;
        int endIndex = startIndex + length;

        for (int index = startIndex; index < endIndex; ++index) {
            // Swaps the high and low bytes of crc before mixing in the next data byte. The xors
            // that follow are the shift-and-xor form of the CCITT 0x1021 polynomial.
            int temp = (crc << 8 | crc >>> 8 & 255) & '\uffff';
            temp ^= data[index] & 255;
            temp ^= (temp & 255) >> 4;
            temp ^= temp << 12 & '\uffff';
            temp ^= (temp & 255) << 5 & '\uffff';
            crc = temp & '\uffff';
        }

        byte[] resultArray = new byte[2];
        // High byte first, the order that verifyChecksum compares against and that
        // buildPollRequest writes.
        resultArray[0] = (byte) (crc >> 8);
        resultArray[1] = (byte) crc;
        return resultArray;
    }

    /**
     * Recomputes the CRC over data[startIndex, startIndex + length) and compares it with the two
     * bytes right after. copyOfRange pads past the end with zeros, and any exception from bad
     * bounds or a negative length is caught, logged and returned as invalid.
     */
    private boolean verifyChecksum(byte[] data, int startIndex, int length) {
        boolean isValid = false;

        try {
            byte[] slice = new byte[length];
            System.arraycopy(data, startIndex, slice, 0, length);
            byte[] checksumBytes = Arrays.copyOfRange(data, startIndex + length, startIndex + length + 2);
            byte[] checksum = this.computeChecksum(slice, 0, length);
            if (Arrays.equals(checksum, checksumBytes)) {
                isValid = true;
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Message could not be validated: " + data.toString());
        }

        return isValid;
    }

    @Override
    public void destroy() {
        // Stops the poll timer before the base class tears down, so no more poll writes are
        // issued.
        io.reactivex.disposables.Disposable disposable = this.subscription;
        if (disposable != null) {
            disposable.dispose();
        }
        super.destroy();
    }
}
