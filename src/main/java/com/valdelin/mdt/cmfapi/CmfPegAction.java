/*
 * Pairs an action code byte with a modifier byte and parcels them code first, then modifier.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains PEG Action information
 */
public class CmfPegAction implements Parcelable {
    private byte actionCode;
    private byte actionModifier;

    public CmfPegAction() {
    }

    /**
     * This public constructor reads code then modifier, the order writeToParcel writes them, so
     * changing the order on only one side would swap the two values.
     */
    public CmfPegAction(Parcel in) {
        actionCode = in.readByte();
        actionModifier = in.readByte();
    }

    public byte getCode() {
        return actionCode;
    }

    public void setCode(byte code) {
        actionCode = code;
    }

    public byte getModifier() {
        return actionModifier;
    }

    public void setModifier(byte modifier) {
        actionModifier = modifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(actionCode);
        parcel.writeByte(actionModifier);
    }

    /**
     * CREATOR delegates to the public Parcel constructor.
     */
    public static final Creator<CmfPegAction> CREATOR = new Creator<CmfPegAction>() {
        @Override
        public CmfPegAction createFromParcel(Parcel in) {
            return new CmfPegAction(in);
        }

        @Override
        public CmfPegAction[] newArray(int size) {
            return new CmfPegAction[size];
        }
    };}
