package com.mitavik.canbus;

/**
 * One CAN frame: identifier, frame type (standard 11-bit or extended 29-bit id) and up to 8 data
 * bytes.
 */
public class CanbusFrame {

	private int mId;
	private byte[] mData;
	private CanbusFrameType mType;

	public CanbusFrame(int id, byte[] data, CanbusFrameType type) {
		mId = id;
		mData = data;
		mType = type;
	}

	public int getId() {
		return mId;
	}

	public byte[] getData() {
		return mData;
	}

	public CanbusFrameType getType() {
		return mType;
	}
}
