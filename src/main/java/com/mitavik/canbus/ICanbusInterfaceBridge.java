package com.mitavik.canbus;

/**
 * Helper interface to distinguish between types of canbus implementations.
 *
 */
interface ICanbusInterfaceBridge {
	
	void create();
	
	void remove();
	
	void setBitrate(int bitrate);
	
	void setFilters(CanbusHardwareFilter[] filters);
	
	CanbusSocket createSocket();
	
	/**
	 * Each implementation returns a fixed value: the QBridge bridge true, the SocketCAN bridge
	 * false.
	 */
	boolean checkJ1708Support();
}
