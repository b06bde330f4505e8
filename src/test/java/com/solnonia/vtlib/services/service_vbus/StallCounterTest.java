package com.solnonia.vtlib.services.service_vbus;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The streaks VbusProcessing turns into moving/stopped (speed against the speed threshold) and
 * power on/off (RPM against the RPM threshold). Their method names are swapped consistently:
 * hasZeroStreak = samples above the reference, hasRisingStreak = samples at or below it,
 * hasFlatStreak = zero samples.
 */
public class StallCounterTest {

    @Test
    public void movingNeedsThresholdSamplesAboveTheReferenceInARow() {
        StallCounter speed = new StallCounter(8.05, 2);
        speed.recordValue(20);
        assertFalse(speed.hasZeroStreak());
        speed.recordValue(5);          // a slow sample breaks the streak
        speed.recordValue(30);
        assertFalse(speed.hasZeroStreak());
        speed.recordValue(40);
        assertTrue(speed.hasZeroStreak());
        assertFalse(speed.hasFlatStreak());
    }

    @Test
    public void stoppedNeedsZeroSamplesWhileSlowNonZeroSamplesOnlyCountAsAtOrBelow() {
        StallCounter speed = new StallCounter(8.05, 2);
        speed.recordValue(3);
        speed.recordValue(3);
        assertTrue(speed.hasRisingStreak());
        assertFalse(speed.hasFlatStreak());
        speed.recordValue(0);
        assertFalse(speed.hasFlatStreak());
        speed.recordValue(0);
        assertTrue(speed.hasFlatStreak());
        speed.recordValue(1);           // any movement clears the zero streak
        assertFalse(speed.hasFlatStreak());
    }

    @Test
    public void aNewReferenceAppliesToTheNextSamples() {
        StallCounter rpm = new StallCounter(500, 2);
        rpm.recordValue(600);
        rpm.setLastValue(1000);
        rpm.recordValue(600);
        assertFalse(rpm.hasZeroStreak());
        assertFalse(rpm.hasRisingStreak());
        rpm.recordValue(600);
        assertTrue(rpm.hasRisingStreak());
    }
}
