/*
 * Wraps one status byte whose low six bits are independent flags, each read by an is... accessor
 * through a mask test. The byte is parceled as it is, so it keeps every bit, including the two
 * high bits that no accessor reads.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfLmuCommState implements Parcelable {

    private byte commState;

    /**
     * Each mask is a package-private instance field holding a single bit, and a getter is true
     * only when its bit is set. For example, commState 0x0A (binary 1010) makes
     * isNetworkServiceAvailable and isCommConnected true and the rest false.
     */
    final byte COMM_AVAILABLE = 1 << 0;
    final byte NETWORK_SERVICE = 1 << 1;
    final byte DATA_SERVICE = 1 << 2;
    final byte COMM_CONNECTED = 1 << 3;
    final byte VOICE_CALL = 1 << 4;
    final byte ROAMING = 1 << 5;

    public CmfLmuCommState() {
    }

    public byte getCommState() {
        return commState;
    }

    public void setCommState(byte commState) {
        this.commState = commState;
    }

    public boolean isCommAvailable() {
        return (commState & COMM_AVAILABLE) == COMM_AVAILABLE;
    }

    public boolean isNetworkServiceAvailable() {
        return (commState & NETWORK_SERVICE) == NETWORK_SERVICE;
    }

    public boolean isDataServiceAvailable() {
        return (commState & DATA_SERVICE) == DATA_SERVICE;
    }

    public boolean isCommConnected() {
        return (commState & COMM_CONNECTED) == COMM_CONNECTED;
    }

    public boolean isVoiceCallOn() {
        return (commState & VOICE_CALL) == VOICE_CALL;
    }

    public boolean isRoamingOn() {
        return (commState & ROAMING) == ROAMING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(commState);
    }

    public static final Creator<CmfLmuCommState> CREATOR = new Creator<CmfLmuCommState>() {
        @Override
        public CmfLmuCommState createFromParcel(Parcel in) {
            return new CmfLmuCommState(in);
        }

        @Override
        public CmfLmuCommState[] newArray(int size) {
            return new CmfLmuCommState[size];
        }
    };

    protected CmfLmuCommState(Parcel in) {
        // Reads back the single byte that writeToParcel wrote.
        commState = in.readByte();
    }
}
