/*
 * Checks the helpers behind a daily log's vehicles-used list. One helper moves a vehicle to the
 * front of the list without repeating it. The others read the list from JSON, either as the object
 * form with id entries or as a plain array, and write it back as a plain array.
 */
package com.solnonia.drivertraq.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The vehicles-used list of a daily log: the switch-equipment dialog adds to it, sync reads and
 * writes it as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesUsedUtilTest {

    @Test
    public void switchingBackToAVehicleMovesItToTheFrontOnce() {
        // A mutable copy is needed because addFirstUnique reorders the list in place, and a bare
        // Arrays.asList list is fixed-size.
        List<String> used = new ArrayList<>(Arrays.asList("TRK2", "TRK1"));

        VehiclesUsedUtil.addFirstUnique(used, "TRK1");
        // Blank and null ids leave the list unchanged, so TRK1 moving forward is the only effect.
        VehiclesUsedUtil.addFirstUnique(used, "  ");
        VehiclesUsedUtil.addFirstUnique(used, null);

        assertEquals(Arrays.asList("TRK1", "TRK2"), used);
    }

    @Test
    public void readsTheServersObjectFormAndPlainArraysAndRejectsBrokenJson() {
        assertEquals(Arrays.asList("10", "11"),
                VehiclesUsedUtil.parseVehiclesUsed("{\"VehiclesUsed\":[{\"id\":\"10\"},{\"id\":\"11\"}]}"));
        assertEquals(Arrays.asList("TRK1", "TRK2"),
                VehiclesUsedUtil.parseVehiclesUsed(VehiclesUsedUtil.toJson(Arrays.asList("TRK1", "TRK2"))));
        assertEquals(new ArrayList<String>(), VehiclesUsedUtil.parseVehiclesUsed(" "));
        // A truncated array gives null, while blank input gives an empty list.
        assertNull(VehiclesUsedUtil.parseVehiclesUsed("[\"TRK1\""));

        // A bare id is quoted into a one-element array, and text that is already an array is left
        // as it is.
        assertEquals("[\"TRK1\"]", VehiclesUsedUtil.wrapAsJsonArray("TRK1"));
        assertEquals("[\"TRK1\"]", VehiclesUsedUtil.wrapAsJsonArray("[\"TRK1\"]"));
    }
}
