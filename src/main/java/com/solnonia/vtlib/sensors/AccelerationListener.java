/*
 * Callback that receives one acceleration sample as its x, y and z components.
 */
package com.solnonia.vtlib.sensors;

public interface AccelerationListener {
	void onAcceleration(float x, float y, float z);
}
