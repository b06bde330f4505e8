package com.solnonia.vtlib.services.service_violation;

import static org.junit.Assert.assertEquals;

import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.IHosAlgorithm;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * The next reset the gain-time dialog and the integration points show: a pending shift reset wins
 * over a pending cycle reset, and the figures come from the algorithm's spans.
 */
public class ResetWindowTest {

    private static final DateTime NOW = new DateTime(2026, 3, 2, 10, 0, DateTimeZone.UTC);

    private static Duration hours(long h) {
        return Duration.standardHours(h);
    }

    /**
     * An algorithm answering only the spans ResetWindow reads, through IHosAlgorithm's own
     * defaults (getShiftResetHours = getShiftWindow, getCycleDutyHours = getDriveSpan, ...).
     * Cycle duty is 65 of 70 h used only once the shift reset at 12:00 is done, 40 h before.
     */
    private static IHosAlgorithm algorithm(TriSpan shiftWindow, TriSpan cycleWindow) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getShiftWindow": return shiftWindow;
                case "getCycleWindow": return cycleWindow;
                case "getDriveSpan":
                    return new TriSpan(hours(70), ((DateTime) args[0]).isEqual(NOW.plusHours(2)) ? hours(65) : hours(40));
                case "getOnDutySpan": return new TriSpan(hours(11), hours(3));
                case "getDailyAt": return null;
                default:
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        return (IHosAlgorithm) Proxy.newProxyInstance(IHosAlgorithm.class.getClassLoader(),
                new Class<?>[]{IHosAlgorithm.class}, handler);
    }

    @Test
    public void pendingShiftResetWinsAndIsMeasuredWhenItEnds() {
        IHosAlgorithm alg = algorithm(new TriSpan(hours(10), hours(8)), new TriSpan(hours(34), hours(10)));

        ResetWindow window = new ResetWindow(alg, NOW);

        assertEquals(ResetWindow.ResetType.SHIFT_RESET, window.getResetType());
        assertEquals(NOW.plusHours(2), window.getResetTime());
        // The shorter of the cycle duty left at 12:00 (5 h) and the shift drive limit (11 h).
        assertEquals(hours(5), window.getResetDuration());
    }

    @Test
    public void cycleResetFollowsACompletedShiftReset() {
        IHosAlgorithm alg = algorithm(new TriSpan(hours(10), hours(12)), new TriSpan(hours(34), hours(10)));

        ResetWindow window = new ResetWindow(alg, NOW);

        assertEquals(ResetWindow.ResetType.CYCLE_RESET, window.getResetType());
        assertEquals(NOW.plusHours(24), window.getResetTime());
        assertEquals(hours(11), window.getResetDuration());
    }

    @Test
    public void bothResetsDoneIsResetComplete() {
        IHosAlgorithm alg = algorithm(new TriSpan(hours(10), hours(10)), new TriSpan(hours(34), hours(40)));

        ResetWindow window = new ResetWindow(alg, NOW);

        assertEquals(ResetWindow.ResetType.RESET_COMPLETE, window.getResetType());
        assertEquals(Duration.ZERO, window.getResetDuration());
    }
}
