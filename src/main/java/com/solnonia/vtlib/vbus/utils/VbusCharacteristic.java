/*
 * Turns a Bluetooth GATT characteristic read from the vehicle bus into a labelled, human-readable
 * text value. The constructor looks up the characteristic's type by UUID, then decodes the raw
 * bytes by a fixed per-type layout into "Label:value" lines joined with newlines. The result is
 * read through getValue and toString. Identity rests on the UUID alone, so readings of the same
 * characteristic with different values compare equal and hash alike.
 */
package com.solnonia.vtlib.vbus.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class VbusCharacteristic {
    private VbusCharacteristicType type;
    private String name;
    private UUID uuid;
    private String value;

    public VbusCharacteristic(BluetoothGattCharacteristic characteristic) {
        type = VbusCharacteristicType.fromUuidString(characteristic.getUuid().toString());

        // An unknown UUID leaves type, name, uuid and value null. equals and hashCode treat a null
        // uuid as a value of its own.
        if (type != null) {
            name = type.name();
            uuid = type.getUuid();
            byte[] bytes = characteristic.getValue();
            // A characteristic not yet read has no bytes: name and uuid are kept, and value stays
            // null.
            if (bytes == null) {
                return;
            }

            // Multi-byte fields arrive little-endian and are reversed before decoding
            try {
                // A byte array shorter than its type's layout throws an index exception, which is
                // caught below; value then keeps whatever lines were appended before the failure.
                switch (type) {
                    case GPS_INFO:

                        // GPS layout: bytes 0-3 time, 4-7 latitude, 8-11 longitude, 12 speed,
                        // 13-14 heading, 15-16 HDOP, 17 satellites, 18 lock status, so at least 19
                        // bytes are needed.
                        byte[] unixTime = new byte[4];
                        // ByteBuffer reads big-endian, so reversing restores the order: bytes 10
                        // 27 00 00 become 00 00 27 10, which reads as 10000.
                        for (int i = 0; i < 4; i++) unixTime[i] = bytes[3 - i];
                        value = "Unix Time:" + String.valueOf(ByteBuffer.wrap(unixTime).getInt());

                        byte[] latitude = new byte[4];
                        for (int i = 0; i < 4; i++) latitude[i] = bytes[7 - i];
                        // Signed millionths of a degree: a raw -122419400 gives -122.4194, and the
                        // sign carries the hemisphere.
                        value += "\nLatitude:" + String.valueOf((double) ByteBuffer.wrap(latitude).getInt() / 1000000.0);

                        byte[] longitude = new byte[4];
                        for (int i = 0; i < 4; i++) longitude[i] = bytes[11 - i];
                        value += "\nLongitude:" + String.valueOf((double) ByteBuffer.wrap(longitude).getInt() / 1000000.0);

                        byte[] gpsSpeed = new byte[1];
                        gpsSpeed[0] = bytes[12];
                        value += "\nGPS Speed:" + String.valueOf(toUnsignedInt(gpsSpeed, 0));

                        byte[] heading = new byte[2];
                        for (int i = 0; i < 2; i++) heading[i] = bytes[14 - i];
                        // Heading and HDOP are unsigned tenths: bytes 0E 10 after reversal give
                        // 3600, shown as 360.0.
                        value += "\nHeading:" + String.valueOf((double) toUnsignedInt(heading, 0) / 10.0);

                        byte[] hdop = new byte[2];
                        for (int i = 0; i < 2; i++) hdop[i] = bytes[16 - i];
                        value += "\nHDOP:" + String.valueOf((double) toUnsignedInt(hdop, 0) / 10.0);

                        byte[] satellites = new byte[1];
                        satellites[0] = bytes[17];
                        value += "\nSatellites:" + String.valueOf(toUnsignedInt(satellites, 0));

                        byte[] gpsStatus = new byte[1];
                        gpsStatus[0] = bytes[18];
                        value += "\nGPS Lock Status:" + String.valueOf(toUnsignedInt(gpsStatus, 0));

                        break;

                    case VEHICLE_SPEED:

                        byte[] speed = new byte[2];
                        for (int i = 0; i < 2; i++) speed[i] = bytes[1 - i];
                        // Integer division drops the tenths before printing: a raw 1234 shows as
                        // 123.
                        value = "Vehicle Speed:" + String.valueOf(toUnsignedInt(speed, 0) / 10);

                        byte[] speedUpdated = new byte[1];
                        speedUpdated[0] = bytes[2];
                        value += "\nUpdated Indicator:" + String.valueOf(toUnsignedInt(speedUpdated, 0));

                        break;

                    case TRUE_ODOMETER:

                        byte[] odometer = new byte[4];
                        for (int i = 0; i < 4; i++) odometer[i] = bytes[3 - i];
                        // Thousandths: a raw 123456 gives 123.456.
                        value = "True Odometer:" + String.valueOf((double) ByteBuffer.wrap(odometer).getInt() / 1000.0);

                        byte[] odometerUpdated = new byte[1];
                        odometerUpdated[0] = bytes[4];
                        value += "\nUpdated Indicator:" + String.valueOf(toUnsignedInt(odometerUpdated, 0));

                        break;

                    case DERIVED_ODOMETER:

                        byte[] derivedOdometer = new byte[4];
                        for (int i = 0; i < 4; i++) derivedOdometer[i] = bytes[3 - i];

                        value = "Derived Odometer:" + String.valueOf(ByteBuffer.wrap(derivedOdometer).getInt());

                        byte[] derivedOdometerUpdated = new byte[1];
                        derivedOdometerUpdated[0] = bytes[4];
                        value += "\nUpdated Indicator:" + String.valueOf(toUnsignedInt(derivedOdometerUpdated, 0));

                        break;

                    case ENGINE_STATUS:
                        // Single-value types pass the whole array, so toUnsignedInt combines up to
                        // its first four bytes; a one-byte payload 01 gives 1.
                        value = "Engine Status:" + String.valueOf(toUnsignedInt(characteristic.getValue(), 0));
                        break;

                    case RPM:

                        byte[] rpm = new byte[4];
                        // RPM, both odometers and run time read four bytes as a signed int,
                        // followed, where present, by one updated-indicator byte at offset 4.
                        for (int i = 0; i < 4; i++) rpm[i] = bytes[3 - i];
                        value = "RPM:" + String.valueOf(ByteBuffer.wrap(rpm).getInt());

                        byte[] rpmUpdated = new byte[1];
                        rpmUpdated[0] = bytes[4];
                        value += "\nUpdated Indicator:" + String.valueOf(toUnsignedInt(rpmUpdated, 0));

                        break;

                    case PROTOCOL:
                        value = "Protocol:" + String.valueOf(toUnsignedInt(characteristic.getValue(), 0));
                        break;

                    case VIN:
                        // Bytes become text in the platform default charset.
                        value = "VIN:" + new String(bytes);
                        break;

                    case ENGINE_HOURS:

                        byte[] engHours = new byte[4];
                        for (int i = 0; i < 4; i++) engHours[i] = bytes[3 - i];
                        // Whole hours as read, widened to double, so 42 prints as 42.0.
                        value = "Engine Hours:" + String.valueOf((double)ByteBuffer.wrap(engHours).getInt());

                        break;

                    case VEHICLE_MOVING_INDICATOR:
                        value = "Vehicle Moving Indicator:" + String.valueOf(toUnsignedInt(characteristic.getValue(), 0));
                        break;

                    case ECM_STATUS:
                        value = "ECM Status:" + String.valueOf(toUnsignedInt(characteristic.getValue(), 0));
                        break;

                    case FUEL_LEVEL:

                        byte[] fuel = new byte[2];
                        for (int i = 0; i < 2; i++) fuel[i] = bytes[1 - i];
                        // Tenths: a raw 755 gives 75.5.
                        value = "Fuel Level:" + String.valueOf((double) toUnsignedInt(fuel, 0) / 10.0);

                        break;

                    case ENGINE_RUN_TIME:

                        byte[] runtime = new byte[4];
                        for (int i = 0; i < 4; i++) runtime[i] = bytes[3 - i];
                        value = "Run Time:" + String.valueOf(ByteBuffer.wrap(runtime).getInt());

                        break;

                    default:

                        name = "unknown";
                        value = Arrays.toString(characteristic.getValue());
                        break;
                }
            } catch (Exception e) {
                // Logs only the type; the exception itself is dropped and the object keeps its
                // partial value.
                Log.e("XirgoBtCharacteristic", "Error parsing " + type.toString());
            }
        }
    }

    // Combines up to the first four bytes, big-endian, into an unsigned value
    private static int toUnsignedInt(byte[] x, int index) {
        // Each byte is masked to 0..255 before it is shifted in, so 01 2C gives 300; four bytes
        // with the top bit set still overflow to a negative int, and FF FF FF FF gives -1.
        int y = 0;
        for (int i = 0; i < 4 && i + index < x.length; i++) {
            y <<= 8;
            y |= x[i] & 0xFF;
        }
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VbusCharacteristic that = (VbusCharacteristic) o;

        // Compares UUIDs only; two objects built from unknown UUIDs both hold null and so are
        // equal.
        return Objects.equals(uuid, that.uuid);

    }

    @Override
    public int hashCode() {
        // Consistent with equals: hashes the UUID alone, giving 0 when it is null.
        return Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        // Unparsed or unknown characteristics print null for the missing fields.
        return "charName='" + name + "', charUUID=" + uuid + ", value=" + value + "}";
    }

    public VbusCharacteristicType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
