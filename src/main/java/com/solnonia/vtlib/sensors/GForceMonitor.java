/*
 * Tracks the peak linear acceleration, in multiples of standard gravity, from the first
 * accelerometer between start and stop. The sensor callback low-pass filters raw samples to
 * estimate gravity, subtracts that estimate, and hands the rest to every registered listener. The
 * built-in maxG listener turns each sample into a magnitude and keeps the largest. start resets
 * the peak and registers the sensor, stop removes the listener and unregisters the sensor once
 * none remain, and getReport formats the current peak.
 */
package com.solnonia.vtlib.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class GForceMonitor {

	private static boolean sensorRegistered = false;
	private final CopyOnWriteArraySet<AccelerationListener> listeners = new CopyOnWriteArraySet<>();
	private SensorManager sensorManager;
	private float maxG;

	private SensorEventListener sensorListener = new SensorEventListener() {

		private final double alpha = 0.8d;	// Use smoothing to filter out tiny changes.
		private double[] gravity = new double[3];
		private double[] linearAcceleration = new double[3];


		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// Isolate linear acceleration (without gravity) from raw data.
				gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
				gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
				gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

				// The estimate follows only slow changes. With alpha 0.8, each sample moves it 20%
				// toward the reading, so from zero a steady 9.81 gives estimates of 1.96, then
				// 3.53, and the first samples report most of gravity as linear acceleration.
				linearAcceleration[0] = event.values[0] - gravity[0];
				linearAcceleration[1] = event.values[1] - gravity[1];
				linearAcceleration[2] = event.values[2] - gravity[2];

				// Iterating a CopyOnWriteArraySet walks a snapshot, so listeners added or removed
				// during delivery do not disturb this loop.
				for (Iterator<AccelerationListener> it = listeners.iterator(); it.hasNext(); ) {
					AccelerationListener listener = it.next();
					listener.onAcceleration(
							(float) linearAcceleration[0],
							(float) linearAcceleration[1],
							(float) linearAcceleration[2]);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Do nothing.
		}
	};

	private AccelerationListener maxGListener = new AccelerationListener() {

		@Override
		public void onAcceleration(float x, float y, float z) {
			//Calculate the net force
			float mag = (float) Math.sqrt(x * x + y * y + z * z);

			// normalize to units of g
			mag /= SensorManager.GRAVITY_EARTH;

			// For a sample of (0, 0, 19.6), the magnitude is 19.6, about 2.00 g. The field keeps
			// the largest value seen since start reset it.
			maxG = Math.max(mag, maxG);
		}
	};

	public GForceMonitor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void stop() {
		listeners.remove(maxGListener);
		// The sensor stays registered while any other listener remains in the set.
		if (listeners.size() == 0) {
			sensorRegistered = false;
			try {
				sensorManager.unregisterListener(sensorListener);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	public void start() {
		maxG = 0;

		List<Sensor> l = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// With no accelerometer, start returns before adding the listener, so maxG stays 0 and the
		// report reads 0.00.
		if (l.size() > 0) {
			Sensor s = l.get(0);
			sensorRegistered = sensorManager.registerListener(sensorListener, s, SensorManager.SENSOR_DELAY_GAME);
		} else {
			// device has no accelerometer
			return;
		}

		listeners.add(maxGListener);
	}

	public Map<String,String> getReport() {
		Map<String,String> report = new HashMap<String,String>();
		// "%5.2f" pads to width 5 with two decimals, so 1.5 becomes " 1.50". Locale.US keeps the
		// decimal separator a dot.
		report.put("maxG", String.format(Locale.US, "%5.2f", maxG));
		return report;
	}
}
