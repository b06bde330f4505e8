package com.pt.sdk;

/**
 * <h1>Overview</h1>This class represents a {@link Tracker} request (ex: get
 * diagnostics). Every such request has a type, usually represented by an enum
 * in the concrete implementation and a data/parameter section. This is the
 * general implementation for requests that require no parameters (ex:
 * {@link Type#DIAGS_START}).
 *
 */
public class BaseRequest extends ControlFrame {


    /**
     * Codes are matched case-sensitively, so "l", "p" and "u" are separate keys.
     */
    public enum Key {
        FILECMD("C"), DATE("D"), EVENT("E"), FN("F"), GEOLOC("G"), ENG_HOURS(
            "H"), FID("I"), SEQ("N"), ODO("O"), RPM("R"), TIME("T"), VELO("V"), SV_TAG("X"), SV_VAL(
            "Y"), SIZE("Z"), LIVE_EVENT("l"), PAYLOAD("p"), fus("u");
        String mVal;

        private Key(String val) {
            mVal = val;
        }

        public String value() {
            return mVal;
        }

    }

    public enum Type {
        DIAGS_START("RDS"),
        DIAGS_DUMP("RDD"),
        GET_DEV_INFO("RIF"),
        EVENT("REV"),
        GET_DEVICE("RGD"),
        SET_SYS_VAR("RSV"),
        GET_SYS_VAR("RGV"),
        FT_END("RFE"),
        FT_START("RFS");
        String mVal;

        private Type(String val) {
            mVal = val;
        }

        public String value() {
            return mVal;
        }
    }

    /**
     * Copies the type and params of an already parsed frame.
     */
    public BaseRequest(ControlFrame request) {
        super(request);
    }


    /**
     * Creates a request of the given {@link Type} with no parameters.
     */
    protected BaseRequest(Type type) {
        // Sets only the type code, e.g. DIAGS_START gives "RDS" with no params.
        super(type.value());
    }

    /**
     * Null when the key is absent.
     */
    public String getValue(Key key) {
        return mParams.get(key.value());
    }

}
