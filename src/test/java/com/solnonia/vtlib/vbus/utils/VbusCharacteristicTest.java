/*
 * Checks how VbusCharacteristic decodes GATT characteristic values into "Name:value" lines joined
 * by newlines. The read helper narrows ints to bytes, sets them on a characteristic whose UUID
 * comes from the type, and wraps it. The tests cover little-endian multi-byte fields with scaling,
 * signed GPS coordinates, a value shorter than its layout, and a UUID that matches no type.
 */
package com.solnonia.vtlib.vbus.utils;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Decoding of the Xirgo BLE characteristics: little-endian fields, scaled values, short frames.
 */
@RunWith(RobolectricTestRunner.class)
public class VbusCharacteristicTest {

    /**
     * Each int is narrowed to a byte, so 0x8F or 200 becomes a negative byte and the decoder has
     * to treat it as unsigned.
     */
    private static VbusCharacteristic read(VbusCharacteristicType type, int... ints) {
        byte[] value = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) value[i] = (byte) ints[i];
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(type.getUuid(), 0, 0);
        c.setValue(value);
        return new VbusCharacteristic(c);
    }

    @Test
    public void multiByteFieldsAreLittleEndianAndScaled() {
        // 655 = 0x028F sent as 8F 02: 65 km/h (tenths, truncated), updated flag 1
        assertEquals("Vehicle Speed:65\nUpdated Indicator:1",
                read(VbusCharacteristicType.VEHICLE_SPEED, 0x8F, 0x02, 0x01).getValue());
        // 123456 = 0x0001E240: 123.456 km
        assertEquals("True Odometer:123.456\nUpdated Indicator:0",
                read(VbusCharacteristicType.TRUE_ODOMETER, 0x40, 0xE2, 0x01, 0x00, 0x00).getValue());
        // 1500 rpm = 0x05DC
        assertEquals("RPM:1500\nUpdated Indicator:1",
                read(VbusCharacteristicType.RPM, 0xDC, 0x05, 0x00, 0x00, 0x01).getValue());
    }

    @Test
    public void gpsFrameDecodesSignedCoordinates() {
        // The layout built here: time at 0, latitude at 4 and longitude at 8 (each four bytes, low
        // first), speed at 12, heading at 13 and 14, HDOP bytes 15 and 16 left zero, satellites at
        // 17 and lock status at 18.
        byte[] f = new byte[19];
        putLe(f, 0, 16);
        // 40712800 / 1e6 = 40.7128, the expected latitude, and -74006000 gives -74.006 only if the
        // sign is kept.
        putLe(f, 4, 40712800);
        putLe(f, 8, -74006000);
        f[12] = (byte) 200;
        f[13] = (byte) (1234 & 0xFF);
        // 1234 is split low byte first and decodes as 123.4, so heading is in tenths.
        f[14] = (byte) (1234 >> 8);
        f[17] = 9;
        f[18] = 1;
        int[] ints = new int[f.length];
        // Widening the bytes back to int keeps their sign, and read narrows them again, so the
        // bytes come through unchanged.
        for (int i = 0; i < f.length; i++) ints[i] = f[i];
        String v = read(VbusCharacteristicType.GPS_INFO, ints).getValue();
        assertEquals("Unix Time:16\nLatitude:40.7128\nLongitude:-74.006\nGPS Speed:200\nHeading:123.4"
                + "\nHDOP:0.0\nSatellites:9\nGPS Lock Status:1", v);
    }

    @Test
    public void aShortFrameKeepsWhatWasDecodedAndUnknownUuidsNothing() {
        // speed needs 3 bytes: the first field decodes, the flag is missing
        assertEquals("Vehicle Speed:65", read(VbusCharacteristicType.VEHICLE_SPEED, 0x8F, 0x02).getValue());
        // A random UUID matches none of the types.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[]{1, 2});
        VbusCharacteristic unknown = new VbusCharacteristic(c);
        assertNull(unknown.getType());
        // With no type there is no decoded value either.
        assertNull(unknown.getValue());
        // the reader looks every read up in its list: an unknown one matches no known one
        assertFalse(unknown.equals(read(VbusCharacteristicType.VIN, 0x41)));
    }

    /**
     * Writes v low byte first over four bytes; the arithmetic shift keeps a negative value such as
     * -74006000 in two's complement.
     */
    private static void putLe(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
