/*
 * Parcels a sorted set of configuration parameters as a count followed by each parameter, keeping
 * only as many as fit a size budget. The Parcel constructor reads that count and rebuilds a
 * TreeSet, so order follows CmfLmuConfigParam.compareTo.
 */
package com.valdelin.mdt.cmfapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeSet;

public class CmfLmuParams implements Parcelable {

    private static final int LMU_MSG_MAX_PACKAGE_SIZE = 1450;
    private static final int LMU_MSG_PARAMS_HEADER_SIZE = 5;

    private TreeSet<CmfLmuConfigParam> paramSet;

    public CmfLmuParams() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Parcel dataParcel = Parcel.obtain();
        int count = 0;

        // Only write as many params as fit into the maximum package size.
        int totalParamsLength = 0;
        // The loop dereferences paramSet, which the no-arg constructor leaves null, so setParamSet
        // must run first. Iteration is in sorted order, so any parameters that get dropped are the
        // last ones.
        for (CmfLmuConfigParam param : paramSet) {
            int paramLength = (param.getData() == null ? 0 : param.getData().length) + LMU_MSG_PARAMS_HEADER_SIZE;
            totalParamsLength += paramLength;
            // Each parameter costs its data length plus 5. With 100-byte payloads each costs 105:
            // 13 fit (1365), and the 14th would reach 1470 and ends the loop, so later, smaller
            // parameters are never tried.
            if (totalParamsLength > LMU_MSG_MAX_PACKAGE_SIZE) {
                break;
            }
            dataParcel.writeParcelable(param, 0);
            count++;
        }

        // The count must come first for the reader, but it is known only after the loop, so the
        // parameters are staged in a separate Parcel and appended here.
        parcel.writeInt(count);
        parcel.appendFrom(dataParcel, 0, dataParcel.dataSize());

        dataParcel.recycle();
    }

    public static final Creator<CmfLmuParams> CREATOR = new Creator<CmfLmuParams>() {
        @Override
        public CmfLmuParams createFromParcel(Parcel in) {
            return new CmfLmuParams(in);
        }

        @Override
        public CmfLmuParams[] newArray(int size) {
            return new CmfLmuParams[size];
        }
    };

    protected CmfLmuParams(Parcel in) {
        int count = in.readInt();
        paramSet = new TreeSet<CmfLmuConfigParam>();

        ClassLoader classLoader = CmfLmuConfigParam.class.getClassLoader();
        for (int i = 0; i < count; i++) {
            paramSet.add((CmfLmuConfigParam) in.readParcelable(classLoader));
        }
    }

    public TreeSet<CmfLmuConfigParam> getParamSet() {
        return paramSet;
    }

    public void setParamSet(TreeSet<CmfLmuConfigParam> paramSet) {
        this.paramSet = paramSet;
    }
}
