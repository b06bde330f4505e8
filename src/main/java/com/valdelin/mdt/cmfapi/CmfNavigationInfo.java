/*
 * Carries one flag, whether a navigation app is installed, across a Parcel as an int.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CmfNavigationInfo implements Parcelable {
    private boolean isNavigationAppInstalled;

    public CmfNavigationInfo() {
    }

    public boolean isNavigationAppInstalled() {
        return isNavigationAppInstalled;
    }

    public void setNavigationAppInstalled(boolean navigationAppInstalled) {
        isNavigationAppInstalled = navigationAppInstalled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flag is stored as an int 1 or 0, not a byte as in CmfConnectionStatus. The reader
        // treats any nonzero int as true, so both sides must agree on the int width.
        parcel.writeInt(isNavigationAppInstalled ? 1 : 0);
    }

    public static final Creator<CmfNavigationInfo> CREATOR = new Creator<CmfNavigationInfo>() {
        @Override
        public CmfNavigationInfo createFromParcel(Parcel in) {
            return new CmfNavigationInfo(in);
        }

        @Override
        public CmfNavigationInfo[] newArray(int size) {
            return new CmfNavigationInfo[size];
        }
    };

    protected CmfNavigationInfo(Parcel in) {
        isNavigationAppInstalled = in.readInt() != 0;
    }
}
