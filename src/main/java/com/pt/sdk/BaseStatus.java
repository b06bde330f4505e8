/*
 * Status frame from the tracker. Each one carries a status code under key S, either put there by
 * the typed constructor or checked for by the constructor that copies a parsed ControlFrame, and
 * getCode turns that code into an Integer. Type codes mirror BaseRequest's, with a leading S in
 * place of R.
 */
package com.pt.sdk;

/**
 * <h1>Overview</h1>This class represents a {@link Tracker} status message. Each status message has a code
 * similar to HTTP statuses. In summary, each
 * status message is also a control frame.
 * <p/>
 *
 */
public class BaseStatus extends ControlFrame {

    public enum Type {
        DIAGS_START("SDS"),
        DIAG_DUMP("SDD"),
        SIF("SIF"),
        SEV("SEV"),
        SGS("SGS"),
        DEVICE_ANS("SGD"),
        SET_SYS_VAR("SSV"),
        GET_SYS_VAR("SGV"),
        FT_END("SFE"),
        FT_START("SFS");
        String mVal;

        private Type(String val) {
            mVal = val;
        }

        public String value() {
            return mVal;
        }
    }

    public enum Key {
        BLE_VI("B"), DATE("D"), EVENT("E"), FN("F"), GEOLOC("G"), ENG_HOURS(
            "H"), FID("I"), SERIAL(
            "L"), MAIN_VI("M"), SEQ("N"), ODO("O"), PRODUCT("P"), RPM("R"), STATUS(
            "S"), TIME("T"), UNIQUE_ID(
            "U"), VELO("V"), SV_TAG("X"), SV_VAL("Y"), SIZE("Z"), VIN("v");
        String mVal;

        private Key(String val) {
            mVal = val;
        }

        public String value() {
            return mVal;
        }

    }


    protected BaseStatus(Type type, Integer status) {
        super(type.value());
        // Stored as text so the code serialises like any other parameter; a null status throws
        // NullPointerException here.
        mParams.put(Key.STATUS.value(), status.toString());
    }

    public BaseStatus(ControlFrame status) {

        super(status);

        if (getKV().get(Key.STATUS.value()) == null) {

            throw new IllegalArgumentException("Status code not found!");
        }

    }

    public String getValue(Key key) {
        return mParams.get(key.value());
    }
    /**
     * @category Getter
     */
    public Integer getCode() {

        new String(getValue(Key.STATUS).getBytes());

        // Parses the stored text, so "SDS&S=200" gives 200; a non-numeric value throws
        // NumberFormatException.
        return Integer.valueOf(getValue(Key.STATUS));
    }

}
