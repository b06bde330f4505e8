/*
 * Bridge for the QBridge interface: create, setBitrate and setFilters forward straight to native
 * calls in the canbus library, and createSocket builds a QBridgeCanbusSocket around the fd field.
 */
package com.mitavik.canbus;

/**
 * QBridge implementation. Supports J1708.
 *
 */
final class QBridgeCanbusInterfaceBridge implements ICanbusInterfaceBridge {

	private static final String TAG = "CanbusSocket";

	private native int createInterface();
	private native int setHarwareFilter(CanbusHardwareFilter[] filters);
	private native int setInterfaceBitrate(int bitrate);
	private native int registerCallback();

	static {
		System.loadLibrary("canbus");
	}

	private int fd;

	@Override
	public void create() {
		createInterface();
	}

	@Override
	public void remove() {	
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
		return new QBridgeCanbusSocket(fd);
	}

	@Override
	public boolean checkJ1708Support() {
		// Reports J1708 support, so callers may use the J1708 read and write methods of the
		// QBridgeCanbusSocket this bridge creates.
		return true;
	}

}
