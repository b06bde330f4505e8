package com.mitavik.canbus;

/**
 * Identifies the type of frame being sent on the canbus interface.
 *
 */
public class CanbusFrameType {

	/**
	 * Only these two instances can be made, because the constructor is private.
	 */
	public static CanbusFrameType STANDARD = new CanbusFrameType(0);
	public static CanbusFrameType EXTENDED = new CanbusFrameType(1);
	
	private CanbusFrameType(int type) {
		mType = type;
	}
	
	private int mType;
}
