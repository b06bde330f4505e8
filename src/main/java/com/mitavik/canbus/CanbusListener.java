package com.mitavik.canbus;

/**
 * Callback that the native library calls for every received CAN and J1708 frame.
 */
public interface CanbusListener {

	void onPacketReceive(CanbusFrame frame);

	void onPacketReceiveJ1708(J1708Frame frame);
}
