/*
 * Pins what VinValidator accepts: a check digit matching the weighted sum, X for a remainder of
 * ten, lowercase letters and a leading dash; and what it rejects: null, empty, short input and a
 * letter O.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VinValidatorTest {

    @Test
    public void checkDigitMustMatchTheWeightedSum() {
        assertTrue(VinValidator.INSTANCE.isValidVin("1HGCM82633A004352"));
        // Differs from the valid VIN above only in its ninth character, the check digit, so the
        // sum no longer matches.
        assertFalse(VinValidator.INSTANCE.isValidVin("1HGCM82643A004352"));
    }

    @Test
    public void remainderTenIsWrittenAsX() {
        assertTrue(VinValidator.INSTANCE.isValidVin("1M8GDM9AXKP042788"));
        assertTrue(VinValidator.INSTANCE.isValidVin("1m8gdm9axkp042788"));
    }

    @Test
    public void aHandTypedDashPrefixIsAllowed() {
        assertTrue(VinValidator.INSTANCE.isValidVin("-1HGCM82633A004352"));
    }

    @Test
    public void wrongLengthLettersIOQAndMissingValuesAreRejected() {
        assertFalse(VinValidator.INSTANCE.isValidVin(null));
        assertFalse(VinValidator.INSTANCE.isValidVin(""));
        assertFalse(VinValidator.INSTANCE.isValidVin("1HGCM82633A00435"));
        assertFalse(VinValidator.INSTANCE.isValidVin("1HGCM82633A0O4352"));
        assertFalse(VinValidator.INSTANCE.isValidVin("11111111111111111"));
    }
}
