/*
 * A message id byte with a raw byte payload, parceled as the id followed by the array; the private
 * Parcel constructor is reached only through CREATOR.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfMsg implements Parcelable {

    private byte id;
    private byte[] data;

    public CmfMsg() {
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(id);
        parcel.writeByteArray(data);
    }

    public static final Creator<CmfMsg> CREATOR = new Creator<CmfMsg>() {
        @Override
        public CmfMsg createFromParcel(Parcel in) {
            return new CmfMsg(in);
        }

        @Override
        public CmfMsg[] newArray(int size) {
            return new CmfMsg[size];
        }
    };

    private CmfMsg(Parcel in) {
        id = in.readByte();
        // A null payload comes back as null, and an empty one as an empty array.
        data = in.createByteArray();
    }

    public byte getId() {
        return id;
    }

    public void setId(byte id) {
        this.id = id;
    }
}
