/*
 * Holds the settings for one hardware filter: an array of frame ids, an int mask and a frame type,
 * which the interface bridges pass to native code.
 */
package com.mitavik.canbus;

/**
 * Hardware filter description.
 *
 */
public class CanbusHardwareFilter {

	public CanbusHardwareFilter(int[] ids, int mask, CanbusFrameType type) {
		mIds = ids;
		mMask = mask;
		mType = type;
	}
	
	public CanbusHardwareFilter(int[] ids, CanbusFrameType type) {
		mIds = ids;
		mType = type;
	}	
	
	public void setMask(int mask) {
		mMask = mask;
	}
	
	public void setType(CanbusFrameType type) {
		mType = type;
	}	
	
	public int getMask() {
		return mMask;
	}		
	
	public CanbusFrameType getType() {
		return mType;
	}		
	
	public void setIds(int[] ids) {
		mIds = ids;
	}
	
	public int[] getIds() {
		return mIds;
	}	
	
	private int[] mIds;
	/**
	 * -1 sets every bit, so the two-argument constructor leaves a mask of all ones.
	 */
	private int mMask = -1;
	private CanbusFrameType mType = CanbusFrameType.STANDARD;
}
