package com.solnonia.format2;

import static org.junit.Assert.assertEquals;

import com.solnonia.model.IDriverHos;
import com.solnonia.model.Records;
import com.solnonia.model.impl.EventType;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The FMCSA ELD data check values: event (line) checksum, line byte and file short. */
public class LogChecksumTest {

    private final LogChecksum checksum = new LogChecksum();
    private final DateTime at = new DateTime(2026, 1, 2, 3, 4, 5, DateTimeZone.UTC);
    private Locale saved;

    @Before
    public void setUp() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    private IDriverHos driving(double odometerKm, long engineSeconds) {
        return Records.hos(EventType.Driving, at, "getLatitude", 45.12, "getLongitude", -93.5,
                "getAccuracy", odometerKm, "getDuration", Duration.standardSeconds(engineSeconds));
    }

    @Test
    public void eventChecksumOfDrivingRecord() {
        // 1 + 3 (type, code) + "010226" 11 + "030405" 12 + "45.12" 12 + "-93.50" 17
        // + "62" miles 8 + "1.5" hours 6 + two clear indicators 0x96 each = 370 -> 0x72,
        // rotated left 3 = 0x93, xor 0xC3 = 0x50.
        assertEquals(0x50, checksum.computeChecksum(driving(100, 5400), null, false));
    }

    @Test
    public void drivingCountsMilesAndHoursSinceThePreviousRecord() {
        IDriverHos previous = driving(100, 5400);
        // 200 km - 100 km = 62 miles and 3.0 h - 1.5 h = 1.5 h: the same sums as from zero.
        assertEquals(0x50, checksum.computeChecksum(driving(200, 10800), previous, false));
        // Without it the totals count: "124" miles (7) and "3.0" hours (3), 4 less than 8 + 6.
        assertEquals(-4, (rotateBack(checksum.computeChecksum(driving(200, 10800), null, false)) - 0x72));
    }

    @Test
    public void certificationUsesItsCountCappedAtNine() {
        IDriverHos twelve = Records.hos(EventType.Certify, at, "getEventCode", 12, "getDuration", Duration.ZERO);
        IDriverHos nine = Records.hos(EventType.Certify, at, "getEventCode", 9, "getDuration", Duration.ZERO);
        IDriverHos one = Records.hos(EventType.Certify, at, "getEventCode", 1, "getDuration", Duration.ZERO);
        assertEquals(checksum.computeChecksum(nine, null, false), checksum.computeChecksum(twelve, null, false));
        // Count 1 is the certify type's own code, 8 less than 9.
        int diff = (rotateBack(checksum.computeChecksum(nine, null, false)) - rotateBack(checksum.computeChecksum(one, null, false))) & 0xFF;
        assertEquals(8, diff);
    }

    private static int rotateBack(int value) {
        int v = (value ^ 0xC3) & 0xFF;
        return ((v >>> 3) | (v << 5)) & 0xFF;
    }

    @Test
    public void lineAndFileChecksums() {
        // "1,D,jdoe,Doe": 1 + 20 + 226 + 136 = 383 -> 0x7F, rotated 0xFB, xor 0x96 = 0x6D.
        assertEquals(383, checksum.checksumString("1Djdoe") + checksum.checksumString("Doe"));
        assertEquals(0x6D, checksum.checksumByte(383));
        // 16-bit file value: 0x0102 -> bytes rotated to 0x0810, xor 0x969C = 0x9E8C.
        assertEquals(0x9E8C, checksum.checksumShort(0x0102));
        // Punctuation weighs nothing, lower case letters start at 49.
        assertEquals(0, checksum.checksumString(".,:- "));
        assertEquals(49 + 17, checksum.checksumString("aA"));
    }
}
