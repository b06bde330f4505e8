/*
 * Checks that EldDeviceType2.lookup.fromDeviceValue turns a vehicle's stored ELD string into an
 * entry, and that the entry's getDeviceType and getVbusDevice give the kind of device behind it.
 */
package com.solnonia.vtlib.services.service_vbus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The vehicle's stored ELD device value picks the device entry, and through it the kind of
 * connection and reader.
 */
@RunWith(RobolectricTestRunner.class)
public class EldDeviceType2Test {

    /**
     * Every test goes through this one entry point, so all cases below exercise the same matching
     * rules.
     */
    private static EldDeviceType2 lookup(String value) {
        return EldDeviceType2.lookup.fromDeviceValue(value);
    }

    @Test
    public void storedValuesMatchByNameByLabelAndByTheOldAliases() {
        assertEquals(EldDeviceType2.PacificTrack, lookup("PacificTrack"));
        // The spaced label resolves to the same entry as the bare name on the line above.
        assertEquals(EldDeviceType2.PacificTrack, lookup("Pacific Track"));
        assertEquals(EldDeviceType2.ELM327_J1939, lookup("ELM327"));
        assertEquals(EldDeviceType2.MGNOBD, lookup("Mitac MBT 001"));
        assertEquals(EldDeviceType2.CartasiteRovrDt9_OBD2, lookup("Cartasite ROVR dT9 OBDII"));
    }

    @Test
    public void unknownOrEmptyValuesMeanNoDevice() {
        assertEquals(EldDeviceType2.NONE, lookup(""));
        // The same words in lower case give NONE, so matching is case-sensitive.
        assertEquals(EldDeviceType2.NONE, lookup("pacific track"));
        // An unknown string falls back to an entry whose device type is EldDeviceType.NONE.
        assertEquals(EldDeviceType.NONE, lookup("Some Other ELD").getDeviceType());
    }

    @Test
    public void severalEntriesShareOneKindOfDevice() {
        // Two different stored strings resolve to the same VALDELIN_CMF_MDT device kind.
        assertEquals(EldDeviceType.VALDELIN_CMF_MDT, lookup("ValdeLin V-Series").getVbusDevice());
        assertEquals(EldDeviceType.VALDELIN_CMF_MDT, lookup("ValdeLinCmfMDT").getVbusDevice());
        assertEquals(EldDeviceType.ATBS_INTERPRETER, lookup("MGNOBD").getVbusDevice());
        assertEquals(EldDeviceType.ATRACK_AX9_J1939, lookup("Cartasite ROVR dT9").getVbusDevice());
    }
}
