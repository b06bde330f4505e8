/*
 * Drives ValdeLinBleDataReader's GATT callback through a Robolectric shadow GATT. Service
 * discovery finds a service holding a write characteristic and a notify characteristic with a
 * configuration descriptor. One notification then delivers two complete messages. Records are
 * collected from a PublishSubject into a list, and the required-variables preference is set to
 * ODOMETER before the reader is built. The test expects one record holding both the latitude and
 * the odometer.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.drivertraq.DriverVehicle;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.LoggedInDriver;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import io.reactivex.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;

/**
 * ValdeLin BLE notifications: three sequence bytes, then text carrying "[KEY:VALUE;...]" messages
 * each ended by CRLF.
 */
@RunWith(RobolectricTestRunner.class)
public class ValdeLinBleDataReaderTest {

    @Test
    public void everyMessageOfANotificationIsParsed() throws Exception {
        LoggedInDriver driver = LoggedInDriver.login("driver@fleet.test", 54L);
        // Saved with commit, so it is stored before the reader is constructed.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet(RuntimeEnvironment.getApplication().getString(R.string.preference_required_vars_key),
                        new HashSet<>(Collections.singletonList("ODOMETER")))
                .commit();
        Asset truck = DriverVehicle.chooseTruck(driver, "V-1", "", null, null, false);
        List<VbusData> delivered = new ArrayList<>();
        PublishSubject<VbusData> data = PublishSubject.create();
        // Subscribed before any notification, because a PublishSubject gives a later subscriber
        // nothing it has already emitted.
        data.subscribe(delivered::add);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:78");
        // Only the callback is kept; the test calls it directly instead of making a real
        // connection.
        BluetoothGattCallback callback = new ValdeLinBleDataReader(RuntimeEnvironment.getApplication(),
                VtApplication.Companion.getAppComponent().getPreferencesStore(), driver.session,
                new Handler(Looper.getMainLooper()), truck, "ValdeLin", device, data,
                new ConnectionErrorListener() {
                    @Override
                    public void onConnectionError(String message, boolean retry) {
                    }

                    @Override
                    public void onDeviceConnected(String message) {
                    }
                }).getGattCallback();

        // The service and both characteristics differ only in their first UUID group. 00002902 is
        // the standard Client Characteristic Configuration descriptor, which is placed on the
        // notify characteristic.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("F3B3DC00-0451-1126-4029-BAB249EA4311"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("F3B3DC01-0451-1126-4029-BAB249EA4311"), 0, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("F3B3DC02-0451-1126-4029-BAB249EA4311"), 0, 0));
        service.addCharacteristic(notify);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(callback);
        // Discovery runs through the shadow with the callback set above, so the reader sees this
        // service before the notification arrives.
        gatt.discoverServices();

        // A larger MTU carries two whole messages in one notification.
        byte[] text = "[LA:45.5]\r\n[OD:123456]\r\n".getBytes(StandardCharsets.UTF_8);
        // The first three bytes stay zero as the sequence bytes; the text starts at offset 3.
        byte[] value = new byte[3 + text.length];
        System.arraycopy(text, 0, value, 3, text.length);
        notify.setValue(value);
        // Called directly, as the Bluetooth stack would call it on a notification.
        callback.onCharacteristicChanged(gatt, notify);
        // Runs the work the reader posted to its main-looper handler; delivered is only filled
        // after this.
        ShadowLooper.idleMainLooper();

        // Both messages of the single notification end up in one record.
        assertEquals(1, delivered.size());
        assertEquals(45.5, delivered.get(0).getLatitude(), 1e-9);
        // OD:123456 comes out as 123.456, so the odometer value is divided by 1000.
        assertEquals(123.456, delivered.get(0).getOdometer(), 1e-9);
    }
}
