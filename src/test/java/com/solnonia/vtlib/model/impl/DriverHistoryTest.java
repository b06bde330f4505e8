package com.solnonia.vtlib.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;

import org.joda.time.DateTime;
import org.junit.Test;

/** The event time a record is built with is the one the HOS calculation and screens read. */
public class DriverHistoryTest {

    private static final DateTime AT = new DateTime(2026, 3, 2, 8, 30);

    private static IDriverHistory driving() {
        return new DriverHistory.Builder().withEventType(EventType.Driving).withEventTime(AT).withVin("1FTEW1E50KFA00001").build();
    }

    @Test
    public void eventTimeIsTheTimeTheRecordWasBuiltWith() {
        IDriverHistory h = driving();

        assertEquals(AT, h.getEventTime());
        assertEquals(AT, h.getUpdatedAt());
        assertNull(h.getAutoEventEndTimestamp());
    }

    @Test
    public void copyThroughTheBuilderKeepsTheEventTimeAndEqualsTheOriginal() {
        IDriverHistory h = driving();

        IDriverHistory copy = new DriverHistory.Builder(h).build();

        assertEquals(AT, copy.getEventTime());
        assertNull(copy.getAutoEventEndTimestamp());
        assertEquals(h, copy);
    }
}
