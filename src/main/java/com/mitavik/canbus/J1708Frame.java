package com.mitavik.canbus;

/**
 * One J1708 message: message id (MID) and its data bytes.
 */
public class J1708Frame {

	private int mMid;
	private byte[] mData;

	public J1708Frame(int mid, byte[] data) {
		mMid = mid;
		mData = data;
	}

	public int getMid() {
		return mMid;
	}

	public byte[] getData() {
		return mData;
	}
}
