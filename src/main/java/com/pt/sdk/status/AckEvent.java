package com.pt.sdk.status;

import com.pt.sdk.BaseStatus;

/**
 * SEV: acknowledges an event request (REV) by its sequence number and date.
 */
public class AckEvent extends BaseStatus {

    public AckEvent(int code, String seq, String date) {
        super(Type.SEV, code);
        if (seq != null) getKV().put(Key.SEQ.value(), seq);
        if (date != null) getKV().put(Key.DATE.value(), date);
    }
}
