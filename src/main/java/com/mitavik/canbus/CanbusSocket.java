package com.mitavik.canbus;

/**
 * A socket on the vehicle CAN interface, created by an {@link ICanbusInterfaceBridge}. The
 * implementations call into the native canbus library.
 */
public abstract class CanbusSocket {

	/** Blocks until a frame is received. */
	public abstract CanbusFrame read();

	public abstract void write(CanbusFrame frame);

	public abstract void open();

	public abstract void close();

	public abstract int getId();

	public abstract void setFilters(CanbusSoftwareFilter[] filters);
}
