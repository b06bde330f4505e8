package com.mitavik.canbus;

/**
 * Software filter of one socket: a frame passes when (frame id & mask) == (id & mask).
 */
public class CanbusSoftwareFilter {

	private int mId;
	private int mMask;
	private CanbusFrameType mType;

	public CanbusSoftwareFilter(int id, int mask, CanbusFrameType type) {
		mId = id;
		mMask = mask;
		mType = type;
	}

	public int getId() {
		return mId;
	}

	public int getMask() {
		return mMask;
	}

	public CanbusFrameType getType() {
		return mType;
	}
}
