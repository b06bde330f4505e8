package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Application message that the CMF service broadcasts (ACTION_RECEIVED_APP_MSG), e.g. a
 * "VIN:...\0" text record from the LMU, carried as raw bytes.
 */
public class CmfAppMsg implements Parcelable {

    private byte[] data;

    public CmfAppMsg() {
    }

    public CmfAppMsg(byte[] data) {
        this.data = data;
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
        parcel.writeByteArray(data);
    }

    public static final Creator<CmfAppMsg> CREATOR = new Creator<CmfAppMsg>() {
        @Override
        public CmfAppMsg createFromParcel(Parcel in) {
            return new CmfAppMsg(in.createByteArray());
        }

        @Override
        public CmfAppMsg[] newArray(int size) {
            return new CmfAppMsg[size];
        }
    };
}
