package com.pt.sdk;

/**
 * Error reported to an {@link AbstractTrackerStateObserver}: a numeric code and its cause.
 */
public class TSError {

    public final int mCode;
    public final String mCause;

    /**
     * An error without details, e.g. a failed device sync.
     */
    public TSError() {
        this(-1, "");
    }

    public TSError(int code, String cause) {
        mCode = code;
        mCause = cause;
    }

    @Override
    public String toString() {
        return mCode + ":" + mCause;
    }
}
