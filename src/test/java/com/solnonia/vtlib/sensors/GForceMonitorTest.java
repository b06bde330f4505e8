/*
 * Drives GForceMonitor with accelerometer readings sent through Robolectric's shadow sensor
 * manager, then reads the peak from its report under maxG as two-decimal text with a leading
 * space. A new start resets the peak to zero.
 */
package com.solnonia.vtlib.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The peak g-force report of a trip: accelerometer readings with gravity filtered out.
 */
@RunWith(RobolectricTestRunner.class)
public class GForceMonitorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    /**
     * Builds one sensor event from the three axis values and hands it to every listener registered
     * with the manager.
     */
    private void accelerate(Sensor sensor, float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void peakIsKeptUntilTheNextStart() {
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // The accelerometer is added before the monitor starts, so it is there when start looks
        // for one.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        GForceMonitor monitor = new GForceMonitor(context);
        monitor.start();

        // A still phone: the gravity estimate starts at 0 and moves 20% a sample, so the first
        // reading shows 80% of 1 g and later ones less.
        accelerate(accelerometer, 0f, 0f, SensorManager.GRAVITY_EARTH);
        assertEquals(" 0.80", monitor.getReport().get("maxG"));
        // By the same rule the second reading gives about 0.64 g (gravity estimate 3.53 of 9.81),
        // which is below the peak, so maxG stays 0.80.
        accelerate(accelerometer, 0f, 0f, SensorManager.GRAVITY_EARTH);
        assertEquals(" 0.80", monitor.getReport().get("maxG"));

        monitor.stop();
        monitor.start();
        assertEquals(" 0.00", monitor.getReport().get("maxG"));
        monitor.stop();
    }

    @Test
    public void withoutAnAccelerometerThePeakStaysZero() {
        // No sensor is added here; start must cope without an accelerometer and leave the peak at
        // zero.
        GForceMonitor monitor = new GForceMonitor(context);
        monitor.start();
        assertEquals(" 0.00", monitor.getReport().get("maxG"));
    }
}
