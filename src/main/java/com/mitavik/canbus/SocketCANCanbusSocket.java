/*
 * Socket over a native SocketCAN handle: the constructor asks native code for a socket id, and
 * read, write, open, close and setFilters all pass that id to their native counterparts, with read
 * returning whatever frame receive yields.
 */
package com.mitavik.canbus;

final class SocketCANCanbusSocket extends CanbusSocket {
		
	private int mSocket;
	
	protected SocketCANCanbusSocket() {
		
		// The id is fixed here for the object's life, and getId returns it.
		mSocket = createSocket();
	}

	private native int createSocket();

	private native int closeSocket(int id);
	
	private native int openSocket(int id);
	
	private native CanbusFrame receive(int id);

	private native int send(int id, CanbusFrame frame);

	private native int setSoftwareFilter(int id, CanbusSoftwareFilter[] filter);

	static {
		System.loadLibrary("canbus"); // .SO
	}

	public CanbusFrame read() {
		return receive(mSocket);
	}

	public void write(CanbusFrame frame) {
		send(mSocket, frame);
	}

	public void open() {
		openSocket(mSocket);
	}

	public void close() {
		closeSocket(mSocket);
	}

	public int getId() {
		return mSocket;
	}
	
	public void setFilters(CanbusSoftwareFilter[] filters) {
		setSoftwareFilter(mSocket, filters);
	}	

}
