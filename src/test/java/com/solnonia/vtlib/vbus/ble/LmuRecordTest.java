package com.solnonia.vtlib.vbus.ble;

import android.os.Handler;
import android.os.Looper;

import com.solnonia.devices.ByteQueueInputStream;
import com.solnonia.devices.LmuSerialStandIn;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.subjects.PublishSubject;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * ValdeLin LMU-4230 "[KEY:VALUE;...]" records over Bluetooth serial, from the LMU's units
 * (1e-7 degrees, metres, cm/s, tenths of rpm, twentieths of hours) to the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class LmuRecordTest {

    private static VbusManager reader(LmuSerialStandIn lmu, EldDeviceType type) {
        Asset truck = new Asset();
        truck.setVin2(lmu.vin);
        return new VbusManager(RuntimeEnvironment.getApplication(),
                VtApplication.Companion.getAppComponent().getPreferencesStore(),
                LoggedInDriver.login("driver@fleet.test", 63L), new Handler(Looper.getMainLooper()),
                truck, "LMU", lmu, type, PublishSubject.<VbusData>create(),
                new ConnectionErrorListener() {
                    @Override
                    public void onConnectionError(String message, boolean retry) {
                    }

                    @Override
                    public void onDeviceConnected(String message) {
                    }
                });
    }

    @Test
    public void recordFieldsAreConvertedFromTheLmuUnits() throws Exception {
        LmuSerialStandIn lmu = new LmuSerialStandIn();
        lmu.speedKph = 72;
        lmu.rpm = 1350.5;
        lmu.odometerKm = 123456.789;
        lmu.engineHours = 987.65;
        VbusManager reader = reader(lmu, EldDeviceType.VALDELIN_LMU_4230BT);
        // Queues one record built from the fields above; it has to be queued before
        // populateVbusData, which reads it.
        lmu.sendRecord();
        VbusData data = new VbusData();
        reader.populateVbusData(data);
        assertEquals(lmu.vin, data.getVin());
        assertEquals(45.5017, data.getLatitude(), 1e-6);
        assertEquals(-73.5673, data.getLongitude(), 1e-6);
        assertEquals(72.0, data.getSpeed(), 0.01);
        assertEquals(1350.5, data.getRpm(), 0.01);
        assertEquals(123456.789, data.getOdometer(), 0.001);
        assertEquals(987.65, data.getEngineHours(), 0.001);
    }

    @Test
    public void aTimeFieldWithoutValueIsSkippedAndTheOtherFieldsRead() throws Exception {
        LmuSerialStandIn lmu = new LmuSerialStandIn();
        ((ByteQueueInputStream) lmu.getInputStream()).feed("[I:1;S:4230000001;T:;VS:2000]\r\n".getBytes());
        VbusData data = new VbusData();
        reader(lmu, EldDeviceType.VALDELIN_LMU_4230BT).populateVbusData(data);
        assertEquals(72.0, data.getSpeed(), 0.01);
    }

    @Test
    public void aHardwiredLinkThatEndsIsReportedOnTheNextPoll() throws Exception {
        LmuSerialStandIn lmu = new LmuSerialStandIn();
        VbusManager reader = reader(lmu, EldDeviceType.VALDELIN_SERIAL);
        lmu.sendRecord();
        // The first poll consumes a record, so the link is known to work before it ends.
        reader.populateVbusData(new VbusData());
        lmu.close();
        // Gives the manager time to see the end of the stream before the next poll.
        Thread.sleep(100);
        try {
            reader.populateVbusData(new VbusData());
            fail("the ended link was not reported");
        } catch (IOException expected) {
            // the read loop resets the connection
        } finally {
            // In finally, so the manager is shut down even when fail is reached.
            reader.shutdown();
        }
    }
}
