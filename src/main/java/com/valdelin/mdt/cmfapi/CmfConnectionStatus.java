/*
 * Parcelable holder for an LMU-connected flag plus a nested CmfLmuConnectionStatus. writeToParcel
 * and the Parcel constructor must use the same order, the flag byte first and then the nested
 * parcelable, or the reader misaligns.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfConnectionStatus implements Parcelable {
    private boolean connectedToLmu;
    public CmfLmuConnectionStatus lmuConnectionStatus;

    public CmfConnectionStatus() {
        lmuConnectionStatus = new CmfLmuConnectionStatus();
    }

    public boolean isConnectedToLmu() {
        return connectedToLmu;
    }

    public void setConnectedToLmu(boolean connectedToLmu) {
        this.connectedToLmu = connectedToLmu;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The boolean is stored as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        parcel.writeByte((byte) (connectedToLmu ? 1 : 0));
        parcel.writeParcelable(lmuConnectionStatus, flags);
    }

    public static final Creator<CmfConnectionStatus> CREATOR = new Creator<CmfConnectionStatus>() {
        @Override
        public CmfConnectionStatus createFromParcel(Parcel in) {
            return new CmfConnectionStatus(in);
        }

        @Override
        public CmfConnectionStatus[] newArray(int size) {
            return new CmfConnectionStatus[size];
        }
    };

    protected CmfConnectionStatus(Parcel in) {
        connectedToLmu = in.readByte() != 0;
        // The nested type's class loader is passed so the framework can find its CREATOR.
        lmuConnectionStatus = in.readParcelable(CmfLmuConnectionStatus.class.getClassLoader());
    }
}
