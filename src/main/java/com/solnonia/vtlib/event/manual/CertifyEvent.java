/*
 * Records the driver's certification of one day's log. The constructor fixes the date and, from
 * the HOS algorithm's daily for that date, a note that stays empty when the daily is complete. The
 * builder then derives a certification count from the HOS list and stamps the date, count, note
 * and Driver origin on a Certify record.
 */
package com.solnonia.vtlib.event.manual;

import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class CertifyEvent extends ManualEvent {
    private final LocalDate certificationDate;
    private final String certificationComment;

    public CertifyEvent(IUserSession userSession, VbusData vbusData, LocalDate certificationDate,
                        DateTime eventTime) {
        super(userSession, vbusData, eventTime);

        this.certificationDate = certificationDate;

        // Queried once at construction, so a daily that changes before the record is built does
        // not change the note.
        boolean hasActualLogInfo = getHosAlgorithm()
                .getDailyForDate(certificationDate).isComplete();
        // An incomplete daily gets a note naming the date, formatted with the Joda pattern MMM dd,
        // yyyy.
        this.certificationComment = hasActualLogInfo ? "" :
                "Certified log for " + certificationDate.toString("MMM dd, yyyy");
    }

    @Override
    public EventType getEventType() {
        return EventType.Certify;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {

        // Scans from the end of the list for the last record on the certification date. The count
        // is that record's certification count (getEventCode) plus one, or 1 when there is no
        // match. It is capped at 9: count 3 gives 4, and count 12 gives 9.
        List<IDriverHos> driverHosList = getHosAlgorithm().getHosList();
        int segment = 1;
        for (int i = driverHosList.size() - 1; i >= 0; i--) {
            IDriverHos h = driverHosList.get(i);
            // Records without a local date are skipped, so they never set the count.
            if (h.getLocalDate() != null) {
                if (certificationDate.equals(h.getLocalDate())) {
                    segment = h.getEventCode() + 1;
                    break;
                }
            }
        }
        int certificationCount = Math.min(segment, 9);
        // The record is built as Certify whatever eventType the caller passed in.
        EventType actualEventType = EventType.Certify;

        return super.createHistoryBuilder(actualEventType)
                .withRecordOrigin(RecordOrigin.Driver)
                .withCertificationDate(certificationDate)
                .withCertificationCount(certificationCount)
                .withNote(certificationComment);
    }
}
