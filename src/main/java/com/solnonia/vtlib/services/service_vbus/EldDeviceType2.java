/*
 * Resolves stored vehicle device strings to EldDeviceType2 entries, each carrying a display label
 * and the EldDeviceType used for the connection. Resolution goes through the static lookup
 * object's fromDeviceValue. Empty input gives NONE. Otherwise a fixed table of alternate spellings
 * is tried first, then any entry whose enum name or label equals the string exactly, and finally
 * NONE when nothing matches. getVbusDevice and getDeviceType both return the same field.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.text.TextUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Maps a stored device value to an entry with a display label and an EldDeviceType. Several
 * entries share one EldDeviceType (for example ValdeLinCmfMDT and ValdeLinVSeries), so the mapping
 * cannot be reversed uniquely.
 */
public enum EldDeviceType2 {
    /**
     * fromDeviceValue matches enum names and labels exactly and case-sensitively. Renaming an
     * entry or editing its label therefore changes which stored strings resolve to it.
     */
    Astus("Astus TAG", EldDeviceType.ASTUS),
    ATBS_Interpreter("ATBS_Interpreter", EldDeviceType.ATBS_INTERPRETER),
    Atlas("Atlas", EldDeviceType.ATLAS),
    ATrackAX7("ATrackAX7 OBD2", EldDeviceType.ATRACK_AX7),
    ATrackAU7("ATrackAU7 J1939/J1708", EldDeviceType.ATRACK_AU7),
    ATrackAx9_J1939("ATrackAX9 J1939", EldDeviceType.ATRACK_AX9_J1939),
    ATrackAx9_OBD2("ATrackAX9 OBD2", EldDeviceType.ATRACK_AX9_OBD2),
    ValdeLinLmu4230BT("ValdeLin 4230 Bluetooth", EldDeviceType.VALDELIN_LMU_4230BT),
    ValdeLinLmu4230BTLE("ValdeLin 4230 Bluetooth LE", EldDeviceType.VALDELIN_LMU_4230BLE),
    ValdeLinCmfMDT("ValdeLin MDT7 Tablet", EldDeviceType.VALDELIN_CMF_MDT),
    ValdeLinVSeries("ValdeLin V-Series", EldDeviceType.VALDELIN_CMF_MDT),
    ValdeLinSerial("ValdeLin 4230 Hardwired", EldDeviceType.VALDELIN_SERIAL),
    /**
     * These share their EldDeviceType values with the ATrackAx9 entries. The alias table sends
     * stored "ATrackAx9OBD2" and "ATrackAx9J1939" strings to these entries, not to the ATrack
     * ones.
     */
    CartasiteRovrDt9_J1939("ROVR dT9 J1939", EldDeviceType.ATRACK_AX9_J1939),
    CartasiteRovrDt9_OBD2("ROVR dT9 OBD2", EldDeviceType.ATRACK_AX9_OBD2),
    DigiWVA("Digi WVA", EldDeviceType.DIGI_WVA),
    ELM325_J1708("ELM325 (BAFX...) (J1708)", EldDeviceType.ELM325_J1708),
    ELM327_J1939("ELM327 (BAFX...) (J1939) Black Port", EldDeviceType.ELM327_J1939),
    ELM327_J1939_GREEN("ELM327 (BAFX...) J1939 Green Port", EldDeviceType.ELM327_J1939_GREEN),
    ELM327_OBD2("ELM327 (BAFX...) (OBDII)", EldDeviceType.ELM327_OBD2),
    Geometris("Geometris", EldDeviceType.GEOMETRIS),
    Geotab("Geotab", EldDeviceType.GEOTAB),
    IOSiX("IOSiX", EldDeviceType.IOSIX),
    LytxSV2("LytxSV2", EldDeviceType.LYTX_SV2),
    /**
     * MGNOBD resolves to the ATBS interpreter type, and the alias "Mitac MBT 001" lands here.
     * MGNOBDBA has its own type.
     */
    MGNOBD("MGNOBD", EldDeviceType.ATBS_INTERPRETER),
    MGNOBDBA("MGNOBDBA", EldDeviceType.MGNOBDBA),
    PacificTrack("Pacific Track", EldDeviceType.PACIFIC_TRACK),
    Xirgo("Xirgo XT6360", EldDeviceType.XIRGO),
    /**
     * NONE is the fallback that fromDeviceValue returns for empty or unmatched input.
     */
    NONE("None", EldDeviceType.NONE),
    Simulator("Simulator", EldDeviceType.SIMULATOR);

    @NotNull
    private final String label;
    @NotNull
    private final EldDeviceType vbusDevice;
    @NotNull
    public static final EldDeviceType2.EldDeviceTypeLookup lookup = new EldDeviceType2.EldDeviceTypeLookup(null);

    private EldDeviceType2(String label, EldDeviceType vbusDevice) {
        Intrinsics.checkParameterIsNotNull(label, "label");
        Intrinsics.checkParameterIsNotNull(vbusDevice, "vbusDevice");

        this.label = label;
        this.vbusDevice = vbusDevice;
    }

    @NotNull
    public final String getLabel() {
        return this.label;
    }

    @NotNull
    public final EldDeviceType getVbusDevice() {
        return this.vbusDevice;
    }

    /**
     * The kind of device, under the name the connection factory uses.
     */
    @NotNull
    public final EldDeviceType getDeviceType() {
        return this.vbusDevice;
    }

    public static final class EldDeviceTypeLookup {
        private EldDeviceTypeLookup() {
        }

        /**
         * The marker argument is unused; this constructor only delegates to the private one.
         */
        public EldDeviceTypeLookup(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final EldDeviceType2 fromDeviceValue(@NotNull String vehicleEldDeviceValue) {
            Intrinsics.checkParameterIsNotNull(vehicleEldDeviceValue, "vehicleEldDeviceValue");
            EldDeviceType2 result;
            // TextUtils.isEmpty treats null or zero length as empty. A whitespace-only string
            // counts as non-empty, matches nothing below, and ends at NONE.
            if (!TextUtils.isEmpty(vehicleEldDeviceValue)) {
                // These exact aliases are checked before the name and label scan, so they win over
                // it. For example, "Cartasite ROVR dT9" gives the J1939 variant, "ELM327" and
                // "ELM327 (BAFX...)" both give the black-port J1939 entry, and "ATrackAU7 J1939"
                // gives ATrackAU7 even though that entry's label is "ATrackAU7 J1939/J1708".
                switch (vehicleEldDeviceValue) {
                    case "ATrackAU7 J1939":
                        return EldDeviceType2.ATrackAU7;
                    case "ATrackAx9OBD2":
                        return EldDeviceType2.CartasiteRovrDt9_OBD2;
                    case "ATrackAx9J1939":
                        return EldDeviceType2.CartasiteRovrDt9_J1939;
                    case "ELM327":
                        return EldDeviceType2.ELM327_J1939;
                    case "Mitac MBT 001":
                        return EldDeviceType2.MGNOBD;
                    case "Cartasite ROVR dT9":
                        return EldDeviceType2.CartasiteRovrDt9_J1939;
                    case "Cartasite ROVR dT9 J1939":
                        return EldDeviceType2.CartasiteRovrDt9_J1939;
                    case "Cartasite ROVR dT9 OBD2":
                        return EldDeviceType2.CartasiteRovrDt9_OBD2;
                    case "Cartasite ROVR dT9 OBDII":
                        return EldDeviceType2.CartasiteRovrDt9_OBD2;
                    case "Lytx SV2":
                        return EldDeviceType2.LytxSV2;
                    case "ELM327 (BAFX...)":
                        return EldDeviceType2.ELM327_J1939;
                }
                // Fall back to matching the enum name or its label
                Object[] allValues = values();
                int length = allValues.length;
                int i = 0;
                Object item;
                // Linear scan in declaration order that stops at the first entry whose name or
                // label equals the input. For example, "Geotab" matches on both name and label,
                // while "Xirgo XT6360" matches only on the label of Xirgo.
                while (true) {
                    if (i >= length) {
                        item = null;
                        break;
                    }
                    Object element = allValues[i];
                    EldDeviceType2 it = (EldDeviceType2) element;
                    if (Intrinsics.areEqual(it.name(), vehicleEldDeviceValue) || Intrinsics.areEqual(it.getLabel(), vehicleEldDeviceValue)) {
                        item = element;
                        break;
                    }
                    ++i;
                }

                result = (EldDeviceType2) item;
                // An unmatched string becomes NONE rather than null, so this method always returns
                // an entry.
                if (result == null) {
                    result = EldDeviceType2.NONE;
                }
            } else {
                result = EldDeviceType2.NONE;
            }

            return result;
        }

    }
}
