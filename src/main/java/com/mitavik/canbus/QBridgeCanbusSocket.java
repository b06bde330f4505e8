/*
 * Socket that receives frames by callback instead of polling. open registers this object with
 * native code, whose onPacketReceive and onPacketReceiveJ1708 calls push CAN and J1708 frames into
 * two bounded queues, and read and readJ1708 drain those queues. Writes go straight to native send
 * functions with the id given at construction. Nothing reaches the queues until open has run.
 */
package com.mitavik.canbus;

import android.util.Log;



import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * CanbusSocket implementation that calls upon JNI functions to register a callback and send
 * frames. Objects received are added to a queue, use {@link #read()} to take them off. Calls to
 * {@link #read()} will block until an object is available.
 *
 */
class QBridgeCanbusSocket extends CanbusSocket implements CanbusListener {

	private static final String TAG = "CanbusSocket";
	private int mSocket;

	private native int registerCallback(CanbusListener listener);
	private native int send(int socket, CanbusFrame frame);
	private native int sendJ1708(int socket, J1708Frame frame);

	static {
		System.loadLibrary("canbus");
	}

	protected QBridgeCanbusSocket(int socket) {
		mSocket = socket;
	}

	/**
	 * Capped at 2000 frames; once full, offer fails and further frames are dropped rather than
	 * blocking the callback.
	 */
	BlockingQueue<CanbusFrame> mQueue = new LinkedBlockingQueue<CanbusFrame>(2000);

	BlockingQueue<J1708Frame> mQueueJ1708 = new LinkedBlockingQueue<J1708Frame>(2000);

	public CanbusFrame read() {

		CanbusFrame frame = null;

		try {
			frame = mQueue.take();
		} catch (InterruptedException e) {
			Log.e(TAG, "read queue error !!");
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		return frame;
	}

	public J1708Frame readJ1708() {

		J1708Frame frame = null;

		try {
			frame = mQueueJ1708.take();
		} catch (InterruptedException e) {
			Log.e(TAG, "read j1708 queue error");
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		return frame;
	}

	public void onPacketReceive(CanbusFrame frame) {

		if (mQueue.offer(frame) == false) {
			Log.e(TAG, "Unable to put frame, dropping.");
		}
	}

	public void onPacketReceiveJ1708(J1708Frame frame) {

		if (mQueueJ1708.offer(frame) == false) {
			Log.e(TAG, "Unable to put frame, dropping.");
		}
	}

	public void write(CanbusFrame frame) {
		send(mSocket, frame);
	}

	public void writeJ1708(J1708Frame frame) {
		sendJ1708(mSocket, frame);
	}

	public void open() {
		setPacketListener(this);
	}

	public void close() {
	}

	public int getId() {
		return mSocket;
	}

	private void setPacketListener(CanbusListener listener) {
		registerCallback(listener);
	}
	
	public void setFilters(CanbusSoftwareFilter[] filters) {		
		
		// Filtering by software is refused on every call.
		throw new IllegalArgumentException("Software filter not supported");
	}	

}
