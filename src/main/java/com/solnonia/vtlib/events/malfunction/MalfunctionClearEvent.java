/*
 * Records the driver clearing an existing malfunction or diagnostic. The constructor maps the
 * malfunction's type to its matching clear type. recordEvent then stamps an end time on the
 * malfunction, updates its stored row, announces the clear on the event bus and to integration
 * points, and calls super.recordEvent last. The history row takes its event time from the
 * malfunction's end timestamp, so the malfunction has to be rebuilt with that timestamp before the
 * history row is built.
 */
package com.solnonia.vtlib.events.malfunction;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.event.manual.ManualEvent;
import com.solnonia.vtlib.events.EventTypeHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public final class MalfunctionClearEvent extends ManualEvent {
    private final EventType clearType;
    /**
     * This field is not final because recordEvent replaces it with the cleared copy that carries
     * an end timestamp.
     */
    private EldMalfunction malfunction;

    @Override
    public EventType getEventType() {
        return this.clearType;
    }

    public MalfunctionClearEvent(IUserSession userSession, VbusData vbusData, EldMalfunction malfunction, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        try {
            this.malfunction = malfunction;
            // Each listed type maps to its Clear counterpart, and some branches also change
            // session fields. A type that is not listed falls to default, and the constructor
            // fails.
            switch (this.malfunction.getEventType()) {
                case MalOther:
                    this.clearType = EventType.MalOtherClear;
                    return;
                case MalPos:
                    this.clearType = EventType.MalPosClear;
                    return;
                case MalPower:
                    this.clearType = EventType.MalPowerClear;
                    
                    userSession.setLoggedIn(false);
                    return;
                case MalRecord:
                    userSession.setLastSync(new DateTime(0));

                    this.clearType = EventType.MalRecordClear;
                    return;
                case MalSync:
                    this.clearType = EventType.MalSyncClear;
                    
                    userSession.setExpiresAt(new DateTime(0));
                    return;
                case MalTime:
                    this.clearType = EventType.MalTimeClear;
                    return;
                case MalTransfer:
                    this.clearType = EventType.MalTransferClear;
                    
                    userSession.setActive(false);
                    return;
                case DiagMissing:
                    this.clearType = EventType.DiagMissingClear;
                    return;
                case DiagOther:
                    this.clearType = EventType.DiagOtherClear;
                    return;
                case DiagPower:
                    this.clearType = EventType.DiagPowerClear;
                    
                    userSession.setLoggedIn(true);
                    return;
                case DiagSync:
                    this.clearType = EventType.DiagSyncClear;
                    return;
                case DiagTransfer:
                    this.clearType = EventType.DiagTransferClear;
                    
                    userSession.setActive(true);
                    return;
                case DiagUnidentified:
                    this.clearType = EventType.DiagUnidentifiedClear;
                    
                    userSession.setSyncing(true);
                    return;
                default:
                    // This checked Exception leaves the constructor without a throws clause by
                    // going through the catch below.
                    throw ((Throwable) new Exception("Not Reached"));
            }
        } catch (Throwable th) {
            // rethrowUnchecked always throws. The throw keyword here only tells the compiler that
            // the constructor ends at this point.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Clear events run no compliance tests.
     */
    @Override
    protected void applyComplianceTests(IDriverHistory h) {
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        // Replaces the parent's event time with the malfunction's end time and marks the row as
        // made by the driver.
        return withEndTimestamp(super.createHistoryBuilder(eventType)).withRecordOrigin(RecordOrigin.Driver);
    }

    private DriverHistory.Builder withEndTimestamp(DriverHistory.Builder builder) {
        // After recordEvent has rebuilt the malfunction, this is the moment the clear was
        // recorded. Before that, it is whatever the passed-in malfunction held.
        DateTime dateTime = this.malfunction.getEndTimestamp();
        if (dateTime == null) {
            // A missing end time fails here rather than later inside the builder.
            throw new NullPointerException();
        }
        return builder.withEventTime(dateTime);
    }

    @Override
    public IDriverHistory recordEvent() {
        // Order matters: the cleared copy must be stored in the field before super.recordEvent,
        // because the history builder reads its end timestamp.
        this.malfunction = buildClearedMalfunction().build();
        // update2 rewrites the existing row; MalfunctionEvent uses insert2 for a new row.
        getEldMalfunctionDbHelper().update2(this.malfunction);
        EventBus.getDefault().post(new EventTypeHolder(getEventType()));
        getIntegrationPointsPublisher().sendEldMalfunctionUpdate(this.malfunction);
        return super.recordEvent();
    }

    private EldMalfunction.Builder buildClearedMalfunction() {
        // Copies every field of the original and then sets the end time to now and the rest state
        // to DIRTY.
        return new EldMalfunction.Builder(this.malfunction).setEndTimestamp(DateTime.now()).setRestState(RestState.DIRTY);
    }

    // Rethrows any throwable without declaring it, so the checked exception above needs no throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
