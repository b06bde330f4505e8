/*
 * A configuration parameter keyed by an int id and a byte index, with an opaque data payload.
 * equals, hashCode and compareTo use only id and index, so sorted and hashed collections treat two
 * entries with the same pair as one, whatever their data.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfLmuConfigParam implements Parcelable, Comparable<CmfLmuConfigParam> {

    /**
     * index is a signed byte, so masking with 0xFF lets toString and compareTo treat it as 0 to
     * 255.
     */
    private static final int BYTE_MASK = 0xFF;

    private int id;
    private byte index;
    private byte[] data;

    public CmfLmuConfigParam() {
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte getIndex() {
        return index;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeByte(index);
        parcel.writeByteArray(data);
    }

    public static final Creator<CmfLmuConfigParam> CREATOR = new Creator<CmfLmuConfigParam>() {
        @Override
        public CmfLmuConfigParam createFromParcel(Parcel in) {
            return new CmfLmuConfigParam(in);
        }

        @Override
        public CmfLmuConfigParam[] newArray(int size) {
            return new CmfLmuConfigParam[size];
        }
    };

    protected CmfLmuConfigParam(Parcel in) {
        id = in.readInt();
        index = in.readByte();
        // A null array written by writeByteArray comes back as null here, so a missing payload
        // survives the round trip.
        data = in.createByteArray();
    }

    @Override
    public String toString() {
        return "Id " + id + ", index " + (index & BYTE_MASK);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        // The signed byte goes into the hash directly; equals compares the same raw byte, so equal
        // objects still hash alike.
        result = prime * result + index;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CmfLmuConfigParam))
            return false;
        CmfLmuConfigParam other = (CmfLmuConfigParam) obj;
        if (id != other.id)
            return false;
        if (index != other.index)
            return false;
        return true;
    }

    @Override
    public int compareTo(CmfLmuConfigParam another) {
        // The order is by id, then by unsigned index. For example, index (byte) 0x80 counts as 128
        // and sorts after 0x7F (127), even though its signed value is -128.
        int result = id - another.id;
        if (result == 0) {
            result = (index & BYTE_MASK) - (another.index & BYTE_MASK);
        }
        return result;
    }
}
