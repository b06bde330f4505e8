/*
 * Pins how DateParser reads text with an offset, without one and in ISO UTC form, how it writes
 * ISO text, and that text it can't read gives null.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DateParserTest {

    @Test
    public void textWithAnOffsetKeepsThatOffset() {
        DateTime parsed = DateParser.parse("2015-03-04 10:00:00-0500");

        assertEquals(10, parsed.getHourOfDay());
        // The offset is kept as the zone, so 10:00-05:00 is 15:00 UTC in millis while the hour
        // still reads 10.
        assertEquals(DateTimeZone.forOffsetHours(-5), parsed.getZone());
        assertEquals(new DateTime(2015, 3, 4, 15, 0, DateTimeZone.UTC).getMillis(), parsed.getMillis());
    }

    @Test
    public void textWithoutAnOffsetIsTakenAsUtc() {
        DateTime parsed = DateParser.parse("2015-03-04 10:00:00.123");

        assertEquals(new DateTime(2015, 3, 4, 10, 0, 0, 123, DateTimeZone.UTC).getMillis(), parsed.getMillis());
    }

    @Test
    public void isoUtcTextRoundTrips() {
        DateTime time = new DateTime(2016, 12, 31, 23, 59, 58, 7, DateTimeZone.UTC);

        String text = DateParser.formatIsoUtcMillis(time);

        // Millis are padded to three digits (7 becomes .007) and UTC is written as Z.
        assertEquals("2016-12-31T23:59:58.007Z", text);
        assertEquals(time.getMillis(), DateParser.parse(text).getMillis());
    }

    @Test
    public void textInNoKnownLayoutOrOutOfRangeGivesNull() {
        assertNull(DateParser.parse("yesterday at noon"));
        // A known layout holding month 13 also gives null rather than an exception.
        assertNull(DateParser.parse("2015-13-04 10:00:00"));
    }
}
