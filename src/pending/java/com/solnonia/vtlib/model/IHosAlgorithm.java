package com.solnonia.vtlib.model;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.TriSpan;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Hours-of-service calculation over a driver's HOS records.
 */
public interface IHosAlgorithm {
    /**
     * Dailies can be looked up by instant or by local date. getLocalDate maps an instant to the
     * date used for the second lookup.
     */
    IDriverDaily getDailyAt(DateTime paramDateTime);

    IDriverDaily getDailyForDate(LocalDate paramLocalDate);

    List<IDriverHos> getHosForDriver(UUID paramUUID);

    /**
     * Span queries return a TriSpan for a moment. The overloads taking a daily work within that
     * daily.
     */
    TriSpan getDriveSpan(DateTime paramDateTime, IDriverDaily paramIDriverDaily);

    TriSpan getCycleSpan(DateTime paramDateTime, IDriverDaily paramIDriverDaily);

    DateTime getNextReset(DateTime paramDateTime);

    DateTime getCurrentTime();

    LocalDate getLocalDate(DateTime paramDateTime);

    TriSpan getOffDutySpan(DateTime paramDateTime);

    /**
     * Recomputes from the given time onward.
     */
    void recalculate(DateTime paramDateTime);

    int getHourOfDay(DateTime paramDateTime);

    /**
     * Reports whether the algorithm's state is complete.
     */
    boolean isComplete();

    Country getCountry();

    IDriverHos getHosById(long paramLong);

    /**
     * getDayIndex and getHourOfDay turn an instant into integer positions, as this algorithm
     * defines them.
     */
    int getDayIndex(DateTime paramDateTime);

    IDriverHos getCurrentHos();

    TriSpan getCycleWindow(DateTime paramDateTime);

    TriSpan getDriveWindow(DateTime paramDateTime);

    TriSpan getShiftWindow(DateTime paramDateTime);

    TriSpan getOnDutySpan(DateTime paramDateTime, IDriverDaily paramIDriverDaily);

    IDriverHos getLastHos();

    List<IDriverHos> getHosList();
}
