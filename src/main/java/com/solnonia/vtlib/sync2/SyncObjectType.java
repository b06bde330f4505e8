package com.solnonia.vtlib.sync2;

/**
 * The kinds of objects that a sync pass covers. Each constant carries the wire name that sync
 * extras, broadcasts and push messages use; ALL stands for every type.
 */
public enum SyncObjectType {
    ALL("all"),
    ACCOUNT_PROPERTY("account_property"),
    ASSET("asset"),
    ASSET_EVENT("asset_event"),
    DRIVER_CALC("driver_calc"),
    DRIVER_DAILY("driver_daily"),
    DRIVER_DAILY_DOCUMENT("driver_daily_document"),
    DRIVER_HISTORY("driver_history"),
    DVIR("dvir"),
    DVIR_FORM_TEMPLATE("dvir_form_template"),
    DVIR_FORM_RECORD("dvir_form_record"),
    ELD_MALFUNCTION("eld_malfunction"),
    JOB_SITE("job_site"),
    MILEAGE("mileage"),
    USER("user"),
    USER_PREFERENCE("user_preference"),
    VBUS_DATA("vbus_data"),
    WORK_ORDER("work_order"),
    ZONE("zone"),
    DRIVER_VIOLATION("driver_violation");

    /** The extras key under which the wire name travels in sync extras and broadcasts. */
    public static final ExtraKey EXTRA_KEY = new ExtraKey("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");
    public static final ExtraKey extraKey = EXTRA_KEY;
    public static final ExtraKey extra = EXTRA_KEY;
    public static final ExtraKey OBJECT_TYPE_EXTRA = EXTRA_KEY;

    public static final Companion Companion = new Companion();
    public static final Companion companion = Companion;

    private final String value;

    SyncObjectType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public final String getObjectName() {
        return value;
    }

    public final String getServerName() {
        return value;
    }

    public final String getName() {
        return value;
    }

    public final String getTypeName() {
        return value;
    }

    public static final class ExtraKey {
        private final String value;

        ExtraKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return value;
        }

        public String getTypeName() {
            return value;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public String getExtraKey() {
            return EXTRA_KEY.getValue();
        }

        /**
         * Matches against the wire name, ignoring case. A value that matches no constant answers
         * null.
         */
        public SyncObjectType fromValue(String value) {
            for (SyncObjectType type : values()) {
                if (type.value.equalsIgnoreCase(value))
                    return type;
            }
            return null;
        }
    }
}
