/*
 * Builds a system-variable set request that holds one tag and one value under the base request's
 * SV_TAG and SV_VAL keys. Each setter overwrites both entries, so only the last call made before
 * the request is sent takes effect.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

public class SetSystemVar extends BaseRequest {
    /**
     * Each constant carries the two-letter tag string sent as the SV_TAG value.
     */
    public enum Key {
        PERIODIC_EVENT_GAP ("PE"),
        EVENT ("BE"),
        UART_STREAM_TOGGLE ("UE"),
        IGN_DB_TIME ("IT"),
        MIN_RPM_FOR_RUNNING ("RM"),
        RPM_DB_TIME ("RT"),
        MIN_SPEED_FOR_ST ("SS"),
        MIN_TM_FOR_ST ("TS"),
        MIN_SPEED_FOR_ET ("SE"),
        MIN_TM_FOR_ET ("TE");

        String mVal;
        Key(String val) {
            mVal = val;
        }
        public String value() {return mVal;}
    }

    public SetSystemVar() {
        super(Type.SET_SYS_VAR);
    }

    /**
     * Accepts any tag string, unlike the Key-typed setters.
     */
    public void setVar(String key, String val) {
        getKV().put(BaseRequest.Key.SV_TAG.value(), key);
        getKV().put(BaseRequest.Key.SV_VAL.value(), val);
    }

    public void setBoolean(Key tag, Boolean val) {
        getKV().put(BaseRequest.Key.SV_TAG.value(), tag.value());
        // Booleans are sent as "1" or "0"; a null val throws when it is unboxed.
        getKV().put(BaseRequest.Key.SV_VAL.value(), val ? "1" : "0");
    }

    public void setValue(Key tag, Integer val) {
        getKV().put(BaseRequest.Key.SV_TAG.value(), tag.value());
        getKV().put(BaseRequest.Key.SV_VAL.value(), val.toString());
    }

    public void setValue(Key tag, String val) {
        getKV().put(BaseRequest.Key.SV_TAG.value(), tag.value());
        getKV().put(BaseRequest.Key.SV_VAL.value(), val);
    }
}
