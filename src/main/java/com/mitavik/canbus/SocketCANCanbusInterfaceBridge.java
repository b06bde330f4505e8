/*
 * Bridge for SocketCAN: each lifecycle and configuration call forwards to its native counterpart
 * in the canbus library, and every createSocket call makes a fresh SocketCANCanbusSocket with its
 * own native socket.
 */
package com.mitavik.canbus;

final class SocketCANCanbusInterfaceBridge implements ICanbusInterfaceBridge {

	static {
		System.loadLibrary("canbus"); // .SO
	}

	private native int createInterface();

	private native int removeInterface();

	private native int setHarwareFilter(CanbusHardwareFilter[] filters);

	private native int setInterfaceBitrate(int bitrate);
	
	@Override
	public void create() {
		createInterface();
	}
	
	@Override
	public void remove() {
		removeInterface();
	}	
	
	@Override
	public void setBitrate(int bitrate) {
		setInterfaceBitrate(bitrate);
	}

	@Override
	public void setFilters(CanbusHardwareFilter[] filters) {
		setHarwareFilter(filters);
	}	

	@Override
	public CanbusSocket createSocket() {
		return new SocketCANCanbusSocket();
	}

	@Override
	public boolean checkJ1708Support() {
		// J1708 is reported as unsupported here.
		return false;
	}

}
