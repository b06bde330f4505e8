/*
 * Parcelable snapshot of the LMU link: carrier, rssi, a nested CmfLmuCommState flag set and a
 * mobile id string. The no-arg constructor creates an empty comm state so callers can read flags
 * at once. The Parcel constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfLmuConnectionStatus implements Parcelable {
    private int carrier;
    private int rssi;
    public CmfLmuCommState commState;
    private String lmuMobileId;

    public CmfLmuConnectionStatus() {
        commState = new CmfLmuCommState();
    }

    public int getCarrier() {
        return carrier;
    }

    public void setCarrier(int carrier) {
        this.carrier = carrier;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getLmuMobileId() {
        return lmuMobileId;
    }

    public void setLmuMobileId(String id) {
        lmuMobileId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(carrier);
        parcel.writeInt(rssi);
        // The comm state is written as a nested parcelable between the two ints and the string;
        // moving this line on one side only would misalign every later read in the Parcel
        // constructor.
        parcel.writeParcelable(commState, flags);
        parcel.writeString(lmuMobileId);
    }

    public static final Creator<CmfLmuConnectionStatus> CREATOR = new Creator<CmfLmuConnectionStatus>() {
        @Override
        public CmfLmuConnectionStatus createFromParcel(Parcel in) {
            return new CmfLmuConnectionStatus(in);
        }

        @Override
        public CmfLmuConnectionStatus[] newArray(int size) {
            return new CmfLmuConnectionStatus[size];
        }
    };

    protected CmfLmuConnectionStatus(Parcel in) {
        carrier = in.readInt();
        rssi = in.readInt();
        commState = in.readParcelable(CmfLmuCommState.class.getClassLoader());
        lmuMobileId = in.readString();
    }
}
