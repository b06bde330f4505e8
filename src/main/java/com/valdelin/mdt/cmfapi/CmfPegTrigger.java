/*
 * Holds a single trigger modifier byte and parcels it as one byte.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains PEG Trigger information
 */
public class CmfPegTrigger implements Parcelable {
    private byte triggerModifier;

    public CmfPegTrigger() {
    }

    /**
     * CREATOR uses this public constructor, which reads the one value that writeToParcel writes;
     * adding a field means changing both methods in the same order.
     */
    public CmfPegTrigger(Parcel in) {
        triggerModifier = in.readByte();
    }

    public byte getModifier() {
        return triggerModifier;
    }

    public void setModifier(byte modifier) {
        triggerModifier = modifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(triggerModifier);
    }

    public static final Creator<CmfPegTrigger> CREATOR = new Creator<CmfPegTrigger>() {
        @Override
        public CmfPegTrigger createFromParcel(Parcel in) {
            return new CmfPegTrigger(in);
        }

        @Override
        public CmfPegTrigger[] newArray(int size) {
            return new CmfPegTrigger[size];
        }
    };
}
