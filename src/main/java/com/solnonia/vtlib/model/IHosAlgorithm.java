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

    // The names the screens use for the members above.

    /** The driver's log day of an instant (getLocalDate). */
    default LocalDate getLogDate(DateTime instant) {
        return getLocalDate(instant);
    }

    /** The duty status in force (getLastHos). */
    default IDriverHos getCurrentHistory() {
        return getLastHos();
    }

    default IDriverHos getLastEvent() {
        return getLastHos();
    }

    default IDriverDaily currentDaily(DateTime now) {
        return getDailyAt(now);
    }

    default IDriverDaily getDriverDaily(LocalDate day) {
        return getDailyForDate(day);
    }

    default IDriverDaily getDriverDaily(DateTime instant) {
        return getDailyAt(instant);
    }

    default IDriverDaily getDriverDailyAt(DateTime instant) {
        return getDailyAt(instant);
    }

    default IDriverDaily getDaily(DateTime instant) {
        return getDailyAt(instant);
    }

    default IDriverDaily getDailyLog(DateTime instant) {
        return getDailyAt(instant);
    }

    default IDriverDaily getDailyLog(LocalDate day) {
        return getDailyForDate(day);
    }

    default IDriverHos findHos(long id) {
        return getHosById(id);
    }

    /** The HOS records in time order (getHosList). */
    default List<IDriverHos> getHosHistory() {
        return getHosList();
    }

    default List<IDriverHos> getHistory() {
        return getHosList();
    }

    default List<IDriverHos> getHistories() {
        return getHosList();
    }

    default IDriverHos getLastHistory() {
        return getLastHos();
    }

    /** The break the driver owes (asphalt, HazMat or the default one): used and left at now. */
    default TriSpan calcBreakTime(DateTime now) {
        return getOffDutySpan(now);
    }

    /** The rest toward a shift reset: used and left at now. */
    default TriSpan calcShiftReset(DateTime now) {
        return getShiftWindow(now);
    }

    /** The rest toward a shift reset at instant (getShiftWindow): limit, rested, still owed. */
    default TriSpan getShiftResetHours(DateTime instant) {
        return getShiftWindow(instant);
    }

    /** The rest toward a cycle reset at instant (getCycleWindow). */
    default TriSpan getCycleResetHours(DateTime instant) {
        return getCycleWindow(instant);
    }

    /** Cycle on-duty hours in daily at instant, as CycleDutyHoursRule reads them (getDriveSpan). */
    default TriSpan getCycleDutyHours(DateTime instant, IDriverDaily daily) {
        return getDriveSpan(instant, daily);
    }

    /** Shift driving hours in daily at instant, as ShiftDriveHoursRule reads them (getOnDutySpan). */
    default TriSpan getShiftDriveHours(DateTime instant, IDriverDaily daily) {
        return getOnDutySpan(instant, daily);
    }

    /** The current HOS record, under the names the log screens use. */
    default IDriverHos getDriverHos() {
        return getCurrentHos();
    }

    /** The duty status in force (getLastHos). */
    default IDriverHos getCurrentEvent() {
        return getLastHos();
    }
}
