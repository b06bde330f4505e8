/*
 * ELD event kinds, each with a display label, a description, a numeric type and code, and for
 * malfunctions and diagnostics one extra character. The type groups records: 1 duty status, 2
 * intermediate location, 3 personal use and yard moves, 4 certification, 5 login and logout, 6
 * power, 7 malfunction and diagnostic, 9 device events; the code tells kinds apart within a type.
 * The predicates classify a constant for HOS and ELD handling, some by identity and some by type
 * and code, and the key methods derive resource keys from the constant name.
 */
package com.solnonia.model.impl;

public enum EventType {
    // Duty status type 1
    OffDuty("OffDuty", "", 1, 1),
    Sleeper("Sleeper", "", 1, 2),
    Driving("Driving", "", 1, 3),
    OnDuty("OnDuty ND", "", 1, 4),
    /**
     * Shares type 1 and code 1 with OffDuty, so type and code alone cannot tell the two apart;
     * isDutyStatus lists it.
     */
    WaitingAtSite("Well Site", "", 1, 1),
    Remark("Remark", "", 1, 6),

    // Intermediate location type 2
    Inter("Inter", "Auto 60 Min Location", 2, 1),
    InterRP("InterRP", "Auto 60 Min Location RP", 2, 2),

    // Personal use and yard moves type 3
    PersonalUse("Personal Use", "", 3, 1),
    YardMoves("Yard Moves", "", 3, 2),
    /**
     * ClearPU and ClearYM both use code 0, so they differ only by constant.
     */
    ClearPU("ClearPU", "Clear Personal Use", 3, 0),
    ClearYM("ClearYM", "Clear Yard Moves", 3, 0),

    // Certification type 4
    Certify("Certify", "", 4, 1),

    // Login and logout type 5
    Login("ELD Login", "", 5, 1),
    Logout("ELD Logout", "", 5, 2),

    // Power on and off type 6
    PowerOn("Power On", "Auto Power On", 6, 1),
    PowerOnRP("Power On RP", "Auto Power On RP", 6, 2),
    PowerOff("Power Off", "Auto Power Off", 6, 3),
    PowerOffRP("Power Off RP", "Auto Power Off RP", 6, 4),

    // Malfunction type 7
    MalPower("Pow MF", "Power Malfunction", 7, 1, 'P'),
    MalSync("Sync MF", "Engine Sync Malfunction", 7, 1, 'E'),
    MalTime("Timing MF", "Timing Malfunction", 7, 1, 'T'),
    MalPos("Pos MF", "Position Malfunction", 7, 1, 'L'),
    MalRecord("Rec MF", "Data Recording Malfunction", 7, 1, 'R'),
    MalTransfer("Trans MF", "Data Transfer Malfunction", 7, 1, 'S'),
    MalOther("Other MF", "Other Malfunction", 7, 1, 'O'),
    /**
     * Code 2 clears a malfunction; its character matches the code 1 twin, e.g. MalPos and
     * MalPosClear both carry 'L'.
     */
    MalPowerClear("Clear Pow MF", "Malfunction Power Cleared", 7, 2, 'P'),
    MalSyncClear("Clear Sync MF", "Malfunction Engine Sync Cleared", 7, 2, 'E'),
    MalTimeClear("Clear Timing MF", "Malfunction Timing Cleared", 7, 2, 'T'),
    MalPosClear("Clear Pos MF", "Malfunction Position Cleared", 7, 2, 'L'),
    MalRecordClear("Clear Rec MF", "Malfunction Data Recording Cleared", 7, 2, 'R'),
    MalTransferClear("Clear Trans MF", "Malfunction Data Transfer Cleared", 7, 2, 'S'),
    MalOtherClear("Clear Other MF", "Malfunction Other Cleared", 7, 2, 'O'),

    // Diagnostic type 7
    DiagPower("Pow Diag", "Power Diagnostic", 7, 3, '1'),
    DiagSync("Sync Diag", "Engine Sync Diagnostic", 7, 3, '2'),
    DiagMissing("Miss Diag", "Missing Required Data Elements Diagnostic", 7, 3, '3'),
    DiagTransfer("Tran Diag", "Data Transfer Diagnostic", 7, 3, '4'),
    DiagUnidentified("Unid Diag", "Unidentified Driver Diagnostic", 7, 3, '5'),
    DiagOther("Other Diag", "Other Diagnostic", 7, 3, '6'),
    /**
     * Code 4 clears a diagnostic raised with code 3; the digit pairs them, e.g. DiagSync and
     * DiagSyncClear both carry '2'.
     */
    DiagPowerClear("Clear Pow Diag", "Diagnostic Power Cleared", 7, 4, '1'),
    DiagSyncClear("Clear Sync Diag", "Diagnostic Sync Cleared", 7, 4, '2'),
    DiagMissingClear("Clear Miss Diag", "Diagnostic Missing Cleared", 7, 4, '3'),
    DiagTransferClear("Clear Tran Diag", "Diagnostic Transfer Cleared", 7, 4, '4'),
    DiagUnidentifiedClear("Clear Unid Diag", "Diagnostic Unidentified Cleared", 7, 4, '5'),
    DiagOtherClear("Clear Other Diag", "Diagnostic Other Cleared", 7, 4, '6'),

    // Device events type 9

    GpsNoFix("GpsNoFix", "No fix on GPS", 9, 49),
    VbusConnected("VbusConnected", "Vbus Connected", 9, 50),
    TabletNotCharging("TabletNotCharging", "Tablet Not Charging", 9, 51),
    SyncEngine("SyncEngine", "Engine Synchronization Failure", 9, 52),
    DataTransferMonitoring("DTMonitoring", "Data Transfer Monitoring", 9, 53),
    UnconfirmedDataTransfer("Unconfirmed DT", "Unconfirmed Data Transfer", 9, 54),

    /**
     * These deprecated entries reuse type 9 codes 53 and 54 of DataTransferMonitoring and
     * UnconfirmedDataTransfer, so type and code do not identify them uniquely.
     */
    @Deprecated
    DataTransfer7d("7d Data Transfer", "7 Day Data Transfer Monitoring", 9, 53),
    @Deprecated
    DataTransfer24h("24h Data Transfer", "24 Hour Data Transfer Monitoring", 9, 54),
    @Deprecated
    DataTransferTest("Data Transfer Test", "Data Transfer Test", 9, 55),


    ;

    private final String label;
    private final String description;
    private final int type;
    private final int code;
    /**
     * '\0' for every constant built with the four-argument constructor, which is all but the type
     * 7 ones.
     */
    private final char malDiagCode;

    EventType(String label, String description, int type, int code) {
        this(label, description, type, code, '\0');
    }

    EventType(String label, String description, int type, int code, char malDiagCode) {
        this.label = label;
        this.description = description;
        this.type = type;
        this.code = code;
        this.malDiagCode = malDiagCode;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Built from the constant name, not the label: OnDuty gives "OnDuty_label", so renaming a
     * constant changes its key.
     */
    public String getLabelKey() {
        return name().concat("_label");
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionKey() {
        return name().concat("_desc");
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public char getMalDiagCode() {
        return malDiagCode;
    }

    /**
     * IDriverHos.isChargingOnDutyTime uses this to charge OnDuty and YardMoves records as on-duty
     * time.
     */
    public boolean isDutyChange() {
        return this == OnDuty || this == YardMoves;
    }

    /**
     * The five type 1 statuses other than Remark.
     */
    public boolean isDutyStatus() {
        return this == OffDuty || this == OnDuty || this == Driving || this == Sleeper || this == WaitingAtSite;
    }

    /**
     * True for OffDuty, PersonalUse, ClearPU and ClearYM only.
     */
    public boolean isPersonalOrYard() {
        return this == OffDuty || this == PersonalUse || this == ClearPU || this == ClearYM;
    }

    /**
     * False only for OnDuty, Driving and YardMoves, so Sleeper, PersonalUse and every non-status
     * event count as not driving.
     */
    public boolean isNotDriving() {
        return this != OnDuty && this != Driving && this != YardMoves;
    }

    /**
     * Decided by type alone: Login (type 5) gives true, while types 1, 3 and 9, e.g. PersonalUse,
     * give false.
     */
    public boolean isEldEvent() {
        final int type = getType();
        return type == 2 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8;
    }

    /**
     * Code 1 within type 7, so the clearing events (code 2) return false.
     */
    public boolean isMalfunction() {
        return getType() == 7 && getCode() == 1;
    }

    public boolean isDiagnostic() {
        return getType() == 7 && getCode() == 3;
    }

    public boolean isOffDuty() {
        return this == OffDuty;
    }

    public boolean isOnDuty() {
        return this == OnDuty;
    }

    /**
     * Off duty or in the sleeper berth: the statuses that rest the driver.
     */
    public boolean isRest() {
        return this == OffDuty || this == Sleeper;
    }

    /**
     * Off-duty time in the Canadian rules, which counts sleeper berth time as off duty.
     */
    public boolean isOffDutyStatus() {
        // Returns exactly the same set as isRest.
        return this == OffDuty || this == Sleeper;
    }
}
